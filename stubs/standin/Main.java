// Start example (host side): starts the stand-in server, loads the plug-in from its plugin.yml, and acts out
// standard input, one action a line (the README lists them). At the end of input the server stops.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.bukkit.Location;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Files.createTempDirectory("standin").toFile(), System.out::println);
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        StandInPlayer player = null;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            int colon = line.indexOf(": ");
            if (colon > 0 && server.player(line.substring(0, colon)) != null) {
                player = server.player(line.substring(0, colon));
                line = line.substring(colon + 2);
            }
            String[] words = line.split("\\s+");
            Location at = player == null ? null : player.getLocation();
            try {
                switch (words[0]) {
                    case "join" -> player = server.join(words[1]);
                    case "wait" -> server.tick(Integer.parseInt(words[1]));
                    case "kill" -> server.killDisplays();
                    case "look" -> server.look();
                    case "walk" -> player.teleport(new Location(server.world, Double.parseDouble(words[1]), at.getY(),
                            Double.parseDouble(words[2]), at.getYaw(), 0));
                    case "face" -> player.teleport(new Location(server.world, at.getX(), at.getY(), at.getZ(), Float.parseFloat(words[1]), 0));
                    case "throw" -> server.throwBall(player);
                    case "touch" -> server.touch(player);
                    case "quit" -> server.quit(player);
                    default -> {
                        if (line.startsWith("/")) server.command(player, line.substring(1));
                        else System.out.println("(unknown action: " + line + ")");
                    }
                }
            } catch (RuntimeException e) {
                System.out.println("(cannot do that: " + e + ")");
            }
        }
        server.stop();
    }
}
