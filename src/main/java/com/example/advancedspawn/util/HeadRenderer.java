/*
 * Builds a text picture of a player's head: an image is downloaded from a URL template with the
 * player's UUID and a size filled in, sampled onto a size-by-size grid, and each pixel becomes a
 * colour code and two block characters, while mostly transparent pixels become spaces. Results are
 * cached by UUID and returned without another download on later calls. Failures return null and
 * are not cached, so a later call tries again. The download runs on the calling thread and is
 * bounded by the configured connect and read timeouts.
 */
package com.example.advancedspawn.util;

import com.example.advancedspawn.AdvancedSpawn;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.bukkit.entity.Player;

/**
 * Fetches a player's head and renders it as text using "█" tinted with the
 * image's own pixel colors (&#RRGGBB), so it reads as a pixel-art head.
 *
 * <p>The image comes from an HTTP rendering API configured in config.yml.
 * Heads are cached per player.
 */
public final class HeadRenderer {

    /** One rendered head and the width (chat columns) of any single line. */
    public static final class Result {
        /**
         * One string per grid row, made of colour codes, block characters and spaces.
         */
        public final List<String> lines;
        /**
         * Twice the grid size, since each pixel takes two columns.
         */
        public final int visibleWidth;

        Result(List<String> lines, int visibleWidth) {
            this.lines = lines;
            this.visibleWidth = visibleWidth;
        }
    }

    private static final String PIXEL = "\u2588\u2588";
    /**
     * Concurrent so several threads can read and fill it; no code here ever removes an entry.
     */
    private static final Map<UUID, Result> cache = new ConcurrentHashMap<>();

    private HeadRenderer() {
    }

    /** Rendered head for the player, or null if it could not be produced. */
    public static Result get(AdvancedSpawn plugin, Player player) {
        final UUID uuid = player.getUniqueId();
        final Result cached = cache.get(uuid);
        if (cached != null) {
            return cached;
        }

        // Clamped to the range 4 to 16, so 2 becomes 4 and 32 becomes 16; a changed size only
        // affects players who are not cached yet.
        final int size = Math.max(4, Math.min(16,
                plugin.getConfig().getInt("join.head-in-private-message.size", 8)));
        final String template = plugin.getConfig()
                .getString("join.head-in-private-message.api-url",
                        "https://mc-heads.net/avatar/{uuid}/{size}");
        final int timeout = plugin.getConfig()
                .getInt("join.head-in-private-message.timeout-ms", 3000);

        // A blank template turns rendering off.
        if (template == null || template.trim().isEmpty()) {
            return null;
        }

        // {uuid} becomes the dashed UUID string and {size} becomes the clamped size.
        final String url = template
                .replace("{uuid}", uuid.toString())
                .replace("{size}", String.valueOf(size));

        try {
            final BufferedImage image = fetch(url, timeout);
            // ImageIO.read gives null when no reader recognizes the data; that case and an empty
            // image both yield null without caching.
            if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                return null;
            }
            final Result result = render(image, size);
            cache.put(uuid, result);
            return result;
        } catch (Throwable t) {
            // Logged at fine level only, and nothing is cached, so the next call retries.
            plugin.getLogger().fine("Could not render head for " + player.getName() + ": " + t.getMessage());
            return null;
        }
    }

    private static BufferedImage fetch(String url, int timeout) throws Exception {
        // The same timeout applies to connecting and to reading, and a value of 0 means waiting
        // without limit.
        final HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setRequestProperty("User-Agent", "AdvancedSpawn-Plugin");
        InputStream in = null;
        try {
            in = c.getInputStream();
            return ImageIO.read(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            c.disconnect();
        }
    }

    private static Result render(BufferedImage img, int size) {
        final int w = img.getWidth();
        final int h = img.getHeight();
        final List<String> lines = new ArrayList<>(size);
        for (int y = 0; y < size; y++) {
            // Nearest-neighbour sample to the target grid.
            final int sy = h == size ? y : (y * h) / size;
            final StringBuilder row = new StringBuilder();
            for (int x = 0; x < size; x++) {
                final int sx = w == size ? x : (x * w) / size;
                final int argb = img.getRGB(sx, sy);
                final int alpha = (argb >>> 24) & 0xff;
                // Pixels below half opacity become two spaces, the same width as a drawn pixel, so
                // the rows stay aligned.
                if (alpha < 128) {
                    row.append("  ");
                    continue;
                }
                final int rgb = argb & 0xffffff;
                // For example, a pixel with RGB 0x1A2B3C is written as "&#1A2B3C" followed by the
                // two block characters; the alpha bits are dropped.
                row.append("&#").append(String.format(Locale.ROOT, "%06X", rgb)).append(PIXEL);
            }
            lines.add(row.toString());
        }
        // 2 chat columns per pixel.
        return new Result(lines, size * 2);
    }
}
