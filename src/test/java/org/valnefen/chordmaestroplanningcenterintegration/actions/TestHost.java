package org.valnefen.chordmaestroplanningcenterintegration.actions;

import com.sun.net.httpserver.HttpServer;
import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.apache.log4j.BasicConfigurator;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.lookup.ServiceProvider;
import org.openide.xml.XMLUtil;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * What the tests need of the application: attachments served on 127.0.0.1, dialogs answered and
 * recorded, and a bounded wait for the module's background work.
 */
@ServiceProvider(service = DialogDisplayer.class, position = 1)
public class TestHost extends DialogDisplayer {

    /**
     * Maps a request path, such as "/song.pdf", to the content to serve; a path with no entry gets
     * a 404.
     */
    static final Map<String, String> ATTACHMENTS = new ConcurrentHashMap<>();
    /**
     * Each request is logged as its raw path, then "?", then its raw query; with no query this
     * gives "/plain.pdf?null".
     */
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    static final List<NotifyDescriptor> DIALOGS = new CopyOnWriteArrayList<>();
    /**
     * Volatile because notify may read it on a thread other than the one where a test sets it.
     */
    static volatile Object answer = NotifyDescriptor.YES_OPTION;
    private static String baseUrl;

    static {
        BasicConfigurator.configure();
    }

    /**
     * The URL of an attachment served with that content; null content serves a 404.
     */
    static synchronized String serve(String name, String content) throws IOException {
        if (baseUrl == null) {
            // Port 0 lets the system pick a free port; the chosen port is read back below to build
            // baseUrl.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                REQUESTS.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
                // Lookup uses the decoded path only, so "/song.pdf?id=1&rev=2" serves the content
                // stored for "/song.pdf".
                String body = ATTACHMENTS.get(exchange.getRequestURI().getPath());
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no body, which covers a 404 and empty
                // content.
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        // Null content is never stored, so the returned URL answers 404.
        if (content != null) {
            ATTACHMENTS.put("/" + name, content);
        }
        return baseUrl + "/" + name;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds; on timeout the error lists the dialog titles and
        // requests seen so far.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the module did not finish in time; dialogs: " + DIALOGS.stream().map(NotifyDescriptor::getTitle).collect(Collectors.toList()) + ", requests: " + REQUESTS);
            }
        }
    }

    static String read(File file) {
        try {
            // Returns null for a missing path or a directory, so waitFor conditions can compare
            // against it.
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException ex) {
            throw new AssertionError(ex);
        }
    }

    static File write(File file, String content) throws IOException {
        // Parent folders are created so a test can write into folders that do not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static boolean shown(String title) {
        return DIALOGS.stream().anyMatch(dd -> title.equals(dd.getTitle()));
    }

    /**
     * A chord queue file as the library keeps one, with a note that a copy must keep.
     */
    static String chordQueue(int tempo, String urlAttribute) {
        // The attribute value is inserted without escaping, so callers pass text that is already
        // valid inside an XML attribute.
        return "<chordqueue tempo=\"" + tempo + "\"><note>kept</note><properties>"
                + "<property name=\"planningcenter.sync.url\" value=\"" + urlAttribute + "\"/></properties></chordqueue>";
    }

    /**
     * The root element of a finished chord queue file; null while it is missing or still written.
     */
    static Element parsed(File cdq) {
        try {
            // A parse error also returns null, so waitFor retries while the file is still being
            // written.
            return read(cdq) == null ? null
                    : XMLUtil.parse(new InputSource(cdq.toURI().toString()), false, false, null, null).getDocumentElement();
        } catch (IOException | SAXException ex) {
            return null;
        }
    }

    static String syncUrl(Element chordQueue) {
        // Assumes the sync URL is the first property element, as in the files that chordQueue
        // builds.
        return ((Element) chordQueue.getElementsByTagName("property").item(0)).getAttribute("value");
    }

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        // Nothing is shown; the descriptor is recorded for shown and DIALOGS checks, and answer is
        // returned as the user's choice.
        DIALOGS.add(descriptor);
        return answer;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }
}
