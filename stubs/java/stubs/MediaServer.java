/*
 * Stand-in for the media host (media.example) that serves the intro and the tutorial videos:
 * small placeholder MP4 files (a movie header with a duration, no pictures) from stubs/data/media/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class MediaServer {
    private static final File DIR = new File("stubs/data/media");

    private MediaServer() {
    }

    static void register() {
        StubServer.route("media.example/", MediaServer::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File file = new File(DIR, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            StubServer.reply(exchange, 200, "video/mp4", Files.readAllBytes(file.toPath()));
        } else {
            StubServer.reply(exchange, 404, "text/plain", "no such video");
        }
    }
}
