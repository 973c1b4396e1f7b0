package ai.resourcepack.pets3d.libs.common.quick;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * A stand-in {@link Player} for someone who may not be online, for code that asks for a {@code Player}.
 */
public interface StandIn {

    OfflinePlayer offline();

    static OfflinePlayer forPlaceholders(Player viewer) {
        return viewer instanceof StandIn s ? s.offline() : viewer;
    }

    /**
     * A {@link Player} proxy for this id and name. It answers identity calls itself, reports itself as not
     * online and without permissions, and answers anything else from the {@link OfflinePlayer} where that has
     * the same method, or with a default value.
     */
    static Player of(UUID id, String name) {
        // Looked up once, when the proxy is made; every later call on the proxy reuses it.
        OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
        return (Player) Proxy.newProxyInstance(StandIn.class.getClassLoader(),
                new Class<?>[]{Player.class, StandIn.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "offline" -> {return offline;}
                        case "getUniqueId" -> {return id;}
                        // The return type is checked so that an overload with another return type
                        // gets null instead of a wrong-typed value.
                        case "getName", "getDisplayName", "getPlayerListName" -> {return method.getReturnType() == String.class ? name : null;}
                        // Reports offline and without permissions. A getPlayer returning a Player
                        // yields null, so callers cannot reach a live player through it.
                        case "isOnline", "hasPermission", "isPermissionSet", "getPlayer" -> {return method.getReturnType() == boolean.class ? false : null;}
                        case "isOp" -> {return offline.isOp();}
                        case "getServer" -> {return Bukkit.getServer();}
                        case "equals" -> {return proxy == args[0];}
                        case "hashCode" -> {return id.hashCode();}
                        case "toString" -> {return "StandIn{" + name + "}";}
                        default -> {
                            // Where OfflinePlayer has the same method, its answer is used; otherwise a default.
                            Method offlineMethod = offlineMethod(method);
                            if (offlineMethod == null) return nothing(method.getReturnType());
                            try {
                                // Args pass straight through. A null args, meaning no parameters,
                                // is accepted by Method.invoke.
                                return offlineMethod.invoke(offline, args);
                            } catch (ReflectiveOperationException | RuntimeException e) {
                                // Any failure of the OfflinePlayer call gives a default value
                                // instead of an exception to the caller.
                                return nothing(method.getReturnType());
                            }
                        }
                    }
                });
    }

    private static Method offlineMethod(Method method) {
        try {
            // Only an exact match on name and parameter types counts.
            return OfflinePlayer.class.getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object nothing(Class<?> type) {
        // Primitive returns cannot be null without an NPE on unboxing, so each gets its zero.
        if (!type.isPrimitive() || type == void.class) return null;
        if (type == boolean.class) return false;
        if (type == char.class) return (char) 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0F;
        if (type == double.class) return 0D;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        return 0;
    }
}
