/*
 * Runs the streaming job as a separate JVM that watches a temp folder and posts to an HttpServer
 * on localhost. The receiver turns each request into a string made of the method, the body length
 * and the decoded result, and queues it in uploads. A reader thread copies the job's merged output
 * into the log queue. awaitLog takes lines from that queue in order and discards them, so each
 * wait only sees output that comes after the previous match.
 */
package jalteno.com;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Runs the job as the program runs, in a child JVM, against an upload receiver on localhost. */
class NiftyBankStockStreamingTest {
    private final BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    private HttpServer receiver;
    private Process job;
    private Thread reader;
    @TempDir
    Path temp;

    @BeforeEach
    void startReceiver() throws IOException {
        // Port 0 asks for a free port; startJob passes the port the server actually bound to the
        // job.
        receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/upload", exchange -> {
            // The raw query is expected to start with "result=", and everything after that prefix
            // is decoded as the result.
            String result = exchange.getRequestURI().getRawQuery().substring("result=".length());
            // A body length of 0 confirms that the job sends its result only in the query string.
            uploads.add(exchange.getRequestMethod() + " body " + exchange.getRequestBody().readAllBytes().length
                    + "\n" + URLDecoder.decode(result, "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
    }

    @AfterEach
    void stop() {
        // The test does not otherwise stop the child, so it is killed here even after a failed
        // assertion.
        job.destroyForcibly();
        receiver.stop(0);
    }

    @Test
    void uploadsAveragesSkipsABadBatchAndStopsAfterTenthUpload() throws Exception {
        Path folder = startJob();
        awaitLog("Data Not Found");
        // The header row cannot be parsed as numbers, so the whole batch fails with
        // NumberFormatException while the job keeps running.
        moveIn(folder, "bad.csv", "SYMBOL,OPEN,HIGH,LOW,LTP,CLOSE,52WH,52WL,VOLUME,VALUE,TRADES\n" + row("HDFCBANK", "1600"));
        awaitLog("NumberFormatException");
        moveIn(folder, "1.csv", row("KOTAKBANK", "1800.5") + row("HDFCBANK", "1600") + row("KOTAKBANK", "1810.25")
                + row("AXISBANK", "1005.5") + row("ICICIBANK", "910"));
        // KOTAKBANK averages (1800.5 + 1810.25) / 2 = 1805.375, and INDUSINDBK is null because no
        // row has that symbol.
        assertEquals("POST body 0\nKOTAKBANK,HDFCBANK,INDUSINDBK,AXISBANK,ICICIBANK\n1805.375,1600.0,null,1005.5,910.0",
                uploads.poll(60, SECONDS));
        awaitLog("[1] Upload Success... : 200");
        for (int i = 2; i <= 10; i++) {
            moveIn(folder, i + ".csv", row("HDFCBANK", "1600"));
            awaitLog("[" + i + "] Upload Success");
        }
        assertTrue(job.waitFor(60, SECONDS));
        assertEquals(0, job.exitValue());
        // poll already removed the first upload, so 9 remain out of the 10.
        assertEquals(9, uploads.size());
    }

    @Test
    void stopsAfterTenEmptyBatches() throws Exception {
        startJob();
        assertTrue(job.waitFor(180, SECONDS));
        assertEquals(0, job.exitValue());
        // Joining lets the reader drain the rest of the output before the lines are counted.
        reader.join(10000);
        assertEquals(10, log.stream().filter(line -> line.contains("Data Not Found")).count());
        assertTrue(uploads.isEmpty());
    }

    private Path startJob() throws IOException {
        Path folder = Files.createDirectory(temp.resolve("in"));
        // The child uses this JVM's java binary and classpath, and gets the receiver port as its
        // last argument.
        job = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dspark.master=local[2]", "--add-exports", "java.base/sun.nio.ch=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), NiftyBankStockStreaming.class.getName(),
                folder.toString(), "localhost", String.valueOf(receiver.getAddress().getPort()))
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(job.getInputStream()));
        reader = new Thread(() -> output.lines().forEach(log::add));
        reader.start();
        return folder;
    }

    /** Waits, at most 60 s, for a log line of the job's that holds the text. */
    private void awaitLog(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        String line;
        do {
            // The remaining time shrinks on each pass; once the deadline has passed, the timeout
            // is zero or negative and poll returns null without waiting.
            line = log.poll(deadline - System.currentTimeMillis(), MILLISECONDS);
            assertNotNull(line, "no log line with " + text);
        } while (!line.contains(text));
    }

    /** Writes the file outside the watched folder, then moves it in, since the job takes only new files. */
    private void moveIn(Path folder, String name, String csv) throws IOException {
        Files.move(Files.writeString(temp.resolve(name), csv), folder.resolve(name));
    }

    private static String row(String symbol, String ltp) {
        // Every column except the symbol and LTP is 1, giving eleven fields per row.
        return symbol + ",1,1,1," + ltp + ",1,1,1,1,1,1\n";
    }
}
