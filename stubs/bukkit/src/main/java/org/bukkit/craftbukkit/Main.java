// Stand-in for a Minecraft server: the console program that runs the in-memory server.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;

/** Starts a server in the current folder with plugins/*.jar and reads console lines from stdin. */
public final class Main {
    private Main() {
    }

    /** Runs until {@code stop} or the end of the input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.start();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                console.run(line);
            }
        }
        server.stop();
        System.exit(0);
    }
}
