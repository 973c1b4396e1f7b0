package ai.resourcepack.pets3d.libs.common.banner;

import ai.resourcepack.pets3d.libs.common.update.UpdateCheck;

import net.md_5.bungee.api.ChatColor;

/** Styled lines for the console. */
public final class StartupBanner {

    private StartupBanner() {
    }

    /** @return the one line that tells of a newer version: the plugin's name, both versions and where to get it */
    public static String updateLine(String name, UpdateCheck.Update update) {
        // Each colour lasts until the next one: the name is gold, the versions yellow and the link
        // aqua.
        return ChatColor.GOLD + name + ChatColor.YELLOW + " " + update.latest() + " is out (this is "
                + update.running() + "): " + ChatColor.AQUA + update.url();
    }
}
