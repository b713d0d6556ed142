/*
 * JUnit tests that run BosMinIOClient against an S3Proxy server started once for the class on a
 * free loopback port. A raw MinioClient with the same keys creates the shared bucket and checks
 * stored objects independently of the client. Each test gets a fresh client and a Logback
 * ListAppender on the client's logger. The switches the client reads from system properties
 * (filename encoding, call logging, temp-file retention) are cleared after every test. The bucket
 * and uploaded objects persist across tests, so each test uses its own object names.
 */
package kd.bos.filestorage.minio.minioclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.StatObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.messages.Bucket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageConfig;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * Drives BosMinIOClient against S3Proxy, the MinIO server stand-in, started in-process from
 * stubs/s3proxy.properties on a free loopback port.
 */
class BosMinIOClientTest {

    private static final String BUCKET = "docs";

    private static final byte[] CONTENT = "hello minio".getBytes(StandardCharsets.UTF_8);

    private static S3Proxy s3Proxy;

    private static String serverUrl;

    /**
     * Loaded from stubs/s3proxy.properties; also supplies the identity and credential for every
     * client.
     */
    private static Properties settings = new Properties();

    /**
     * Used for bucket creation and for reading keys exactly as stored, bypassing any name encoding
     * in the client.
     */
    private static MinioClient server;

    /**
     * A new appender per test, since JUnit creates a test instance for each method.
     */
    private final ListAppender<ILoggingEvent> logs = new ListAppender<>();

    private BosMinIOClient client;

    /**
     * Fresh per test; uploadFile always writes local.txt here.
     */
    @TempDir
    Path tempDir;

    @BeforeAll
    static void startServer() throws Exception {
        try (InputStream in = Files.newInputStream(Path.of("stubs/s3proxy.properties"))) {
            settings.load(in);
        }
        // Port 0 asks for any free port; the real port is read back once the server runs.
        settings.setProperty("s3proxy.endpoint", "http://127.0.0.1:0");
        BlobStoreContext context = ContextBuilder.newBuilder(settings.getProperty("jclouds.provider"))
                .overrides(settings).build(BlobStoreContext.class);
        s3Proxy = S3Proxy.Builder.fromProperties(settings).blobStore(context.getBlobStore()).build();
        s3Proxy.start();
        // Polls until STARTED so getPort and the first request come after the server is up.
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        serverUrl = "http://127.0.0.1:" + s3Proxy.getPort();
        // Making a bucket is the server's part: the library has no call for it.
        server = MinioClient.builder().endpoint(serverUrl)
                .credentials(settings.getProperty("s3proxy.identity"), settings.getProperty("s3proxy.credential")).build();
        // Created once; every test shares this bucket.
        server.makeBucket(MakeBucketArgs.builder().bucket(BUCKET).build());
    }

    @AfterAll
    static void stopServer() throws Exception {
        s3Proxy.stop();
    }

    @BeforeEach
    void createClient() {
        // A Logback appender that is not started ignores events, so it is started before being
        // attached.
        logs.start();
        ((Logger) LoggerFactory.getLogger(BosMinIOClient.class)).addAppender(logs);
        // Identity and credential match the server's settings, so requests authenticate.
        client = new BosMinIOClient(config(serverUrl, settings.getProperty("s3proxy.identity")));
    }

    @AfterEach
    void clearProperties() {
        ((Logger) LoggerFactory.getLogger(BosMinIOClient.class)).detachAppender(logs);
        // These properties are JVM-wide, so clearing them keeps one test's switches from leaking
        // into the next.
        System.clearProperty("minio.filename.encode.enable");
        System.clearProperty("minio.log.enable");
        System.clearProperty("minio.temp.retain");
    }

    private static FileStorageConfig config(String url, String userName) {
        FileStorageConfig config = new FileStorageConfig();
        config.setFileServerHttpUrl(url);
        config.setAuthUserName(userName);
        config.setAuthPassword(settings.getProperty("s3proxy.credential"));
        return config;
    }

    private String uploadFile(String name) throws Exception {
        // The same local path is overwritten each call; only the object name varies.
        Path file = Files.write(tempDir.resolve("local.txt"), CONTENT);
        client.upload(BUCKET, name, file.toString());
        return name;
    }

    private byte[] download(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client.download(BUCKET, name, out);
        return out.toByteArray();
    }

    private String logText() {
        // getFormattedMessage fills the {} placeholders, so assertions match the final text.
        return logs.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.joining("\n"));
    }

    @Test
    void emptyUrlAndUserNameAreLoggedAndLeaveTheClientUnusable() {
        // Construction with an empty URL and null user name does not throw; it only logs, and the
        // first call fails.
        BosMinIOClient unusable = new BosMinIOClient(config("", null));

        assertTrue(logText().contains("fileServerHttpUrl is empty!"), logText());
        assertTrue(logText().contains("authUserName is empty!"), logText());
        assertThrows(NullPointerException.class, unusable::getAllBuckets);
    }

    @Test
    void listsAllBuckets() throws Exception {
        List<Bucket> buckets = client.getAllBuckets();

        assertTrue(buckets.stream().anyMatch(bucket -> BUCKET.equals(bucket.name())));
    }

    @Test
    void uploadsAFileByPath() throws Exception {
        uploadFile("dir/path.txt");

        assertArrayEquals(CONTENT, server.getObject(GetObjectArgs.builder().bucket(BUCKET).object("dir/path.txt").build()).readAllBytes());
    }

    @Test
    void uploadToAMissingBucketThrowsKDException() {
        // The local path need not exist: the test expects the bucket check to fail first for both
        // upload forms.
        KDException byPath = assertThrows(KDException.class, () -> client.upload("nobucket", "dir/a.txt", "unused"));
        KDException byStream = assertThrows(KDException.class,
                () -> client.upload("nobucket", "dir/a.txt", new ByteArrayInputStream(CONTENT), Map.of()));

        assertTrue(byPath.getMessage().contains("Bucket: nobucket not exist"), byPath.getMessage());
        assertTrue(byStream.getMessage().contains("Bucket: nobucket not exist"), byStream.getMessage());
    }

    @Test
    void uploadsAStreamWithHeadersAndRemovesTheTempFile() throws Exception {
        // The object name's extension doubles as a marker: the test expects the client's temp file
        // to end with it.
        client.upload(BUCKET, "dir/stream.removedtemp", new ByteArrayInputStream(CONTENT), Map.of("Content-Type", "text/plain"));

        assertEquals("text/plain", server.statObject(StatObjectArgs.builder().bucket(BUCKET).object("dir/stream.removedtemp").build()).contentType());
        assertArrayEquals(CONTENT, download("dir/stream.removedtemp"));
        // An empty list means the temp file was removed after upload.
        assertTrue(tempFiles(".removedtemp").isEmpty());
    }

    @Test
    void streamUploadKeepsTheTempFileWhenRetainIsSet() throws Exception {
        // With retain set, the temp file must remain and hold the uploaded bytes.
        System.setProperty("minio.temp.retain", "true");

        client.upload(BUCKET, "dir/stream.retainedtemp", new ByteArrayInputStream(CONTENT), Map.of());

        List<File> kept = tempFiles(".retainedtemp");
        assertEquals(1, kept.size());
        assertArrayEquals(CONTENT, Files.readAllBytes(kept.get(0).toPath()));
        // Removed by hand so a rerun again finds exactly one file.
        kept.get(0).delete();
    }

    private static List<File> tempFiles(String suffix) {
        // Matches files in java.io.tmpdir that start with tempfile- and end with the suffix.
        File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("tempfile-") && name.endsWith(suffix));
        return List.of(files);
    }

    @Test
    void downloadsAnObjectIntoAnOutputStream() throws Exception {
        assertArrayEquals(CONTENT, download(uploadFile("dir/download.txt")));
    }

    @Test
    void opensAnObjectAsAnInputStream() throws Exception {
        try (InputStream in = client.getInputStream(BUCKET, uploadFile("dir/input.txt"))) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
    }

    @Test
    void deletesAnObject() throws Exception {
        client.deleteFile(BUCKET, uploadFile("dir/delete.txt"));

        assertFalse(client.isFileExists(BUCKET, "dir/delete.txt"));
    }

    @Test
    void tellsWhetherAnObjectExists() throws Exception {
        assertTrue(client.isFileExists(BUCKET, uploadFile("dir/exists.txt")));
        assertFalse(client.isFileExists(BUCKET, "dir/missing.txt"));
    }

    @Test
    void readsAnObjectsSizeAndThrowsForAMissingOne() throws Exception {
        assertEquals(CONTENT.length, client.getFileSize(BUCKET, uploadFile("dir/size.txt")));
        // Unlike isFileExists, a missing object here surfaces as the server's
        // ErrorResponseException.
        assertThrows(ErrorResponseException.class, () -> client.getFileSize(BUCKET, "dir/missing.txt"));
    }

    @Test
    void givesAPresignedUrlThatFetchesTheObject() throws Exception {
        String url = client.getFileUrl(BUCKET, uploadFile("dir/url.txt"));

        // Plain java.net fetch with no credentials; the signature in the URL grants access.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
    }

    @Test
    void everyCallFindsAnEncodedNameUnderOneKey() throws Exception {
        System.setProperty("minio.filename.encode.enable", "true");
        String name = "dir/报告 1.txt";
        // Expected key: only the part after dir/ is URL-encoded in UTF-8 with every % removed, so
        // the space becomes + and each Chinese character becomes six hex digits.
        String key = "dir/" + URLEncoder.encode("报告 1.txt", "utf-8").replace("%", "");

        uploadFile(name);

        // Read through the raw client to prove the object is stored under the encoded key, not the
        // original name.
        assertEquals(CONTENT.length, server.statObject(StatObjectArgs.builder().bucket(BUCKET).object(key).build()).size());
        // Every client call takes the original name and must map it to the same key.
        assertTrue(client.isFileExists(BUCKET, name));
        assertEquals(CONTENT.length, client.getFileSize(BUCKET, name));
        assertArrayEquals(CONTENT, download(name));
        try (InputStream in = new URL(client.getFileUrl(BUCKET, name)).openStream()) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
        client.deleteFile(BUCKET, name);
        assertFalse(client.isFileExists(BUCKET, name));

        // Without a directory the whole name is encoded, so the key is the same run without dir/.
        uploadFile("报告 1.txt");
        assertEquals(CONTENT.length, server.statObject(StatObjectArgs.builder().bucket(BUCKET).object(key.substring("dir/".length())).build()).size());
        assertArrayEquals(CONTENT, download("报告 1.txt"));
    }

    @Test
    void anEncodedNameOverOneHundredCharactersIsStoredAsLengthAndHash() throws Exception {
        System.setProperty("minio.filename.encode.enable", "true");
        // Each character encodes to three %XX bytes, six hex digits once % is removed, so 17 × 6 +
        // 4 for .txt gives 106, over one hundred.
        String fileName = "文".repeat(17) + ".txt";
        String encoded = URLEncoder.encode(fileName, "utf-8").replace("%", "");

        client.upload(BUCKET, "dir/" + fileName, new ByteArrayInputStream(CONTENT), Map.of());

        // The int hash is widened to long, so a negative hash prints as sixteen hex digits
        // starting with ffffffff.
        String key = "dir/" + encoded.length() + Long.toHexString(encoded.hashCode());
        assertEquals(CONTENT.length, server.statObject(StatObjectArgs.builder().bucket(BUCKET).object(key).build()).size());
        assertTrue(client.isFileExists(BUCKET, "dir/" + fileName));
    }

    @Test
    void logsEachCallWhenLoggingIsEnabled() throws Exception {
        // Logging is off by default, so this call must leave no line.
        client.isFileExists(BUCKET, "dir/quiet.txt");
        assertFalse(logText().contains("isFileExists minio"));

        System.setProperty("minio.log.enable", "true");
        String name = uploadFile("dir/log.txt");
        // Uploads the same name again to exercise the stream upload; the object is overwritten.
        client.upload(BUCKET, name, new ByteArrayInputStream(CONTENT), Map.of());
        client.getAllBuckets();
        download(name);
        client.getInputStream(BUCKET, name).close();
        client.isFileExists(BUCKET, name);
        client.getFileUrl(BUCKET, name);
        client.deleteFile(BUCKET, name);

        String text = logText();
        // Each fragment must appear verbatim somewhere in the joined log.
        for (String call : new String[] {"list all buckets, minioServerUrl:" + serverUrl,
                "upload file by filePath: ", "upload file by inputStream, bucketName: docs, fileName: dir/log.txt",
                "download form minio:" + serverUrl + ", bucketName:docs, fileName: dir/log.txt",
                "getInputStream form minio:", "isFileExists minio:", "getFileUrl minio:",
                "deleteFile success, bucketName:docs, fileName: dir/log.txt"}) {
            assertTrue(text.contains(call), call + " not in:\n" + text);
        }
    }

    @Test
    void aFailedDownloadLogsTheErrorWithItsCause() {
        assertThrows(ErrorResponseException.class, () -> download("dir/missing.txt"));

        // The error is expected to be the last event logged before the exception propagates.
        ILoggingEvent error = logs.list.get(logs.list.size() - 1);
        assertEquals("Error occurred while downloading file - bucket: docs, fileName: dir/missing.txt", error.getFormattedMessage());
        // The cause is passed as the trailing argument, so the event carries its stack trace.
        assertNotNull(error.getThrowableProxy());
    }
}
