/*
 * Command-line walk-through of BosMinIOClient. A raw MinioClient first makes sure the bucket
 * exists, then a client built from the same URL and keys lists buckets, uploads one local file by
 * path and one in-memory text by stream, and reports existence and size for both. It then reads
 * the file back to standard output, the text through an InputStream, prints a presigned URL, and
 * deletes both objects. Arguments are positional and unchecked, so fewer than five throws
 * ArrayIndexOutOfBoundsException.
 */
package kd.bos.filestorage.minio.minioclient;

import io.minio.BucketExistsArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.messages.Bucket;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import kd.bos.filestorage.spi.FileStorageConfig;

/**
 * Example: one pass through the library against a running MinIO server (or the stand-in in stubs/).
 * Arguments: serverUrl accessKey secretKey bucketName localFilePath
 */
public class BosMinIOClientExample {

    public static void main(String[] args) throws Exception {
        String serverUrl = args[0];
        String bucketName = args[3];
        String filePath = args[4];

        // Making a bucket is the server's part: the library has no call for it.
        MinioClient server = MinioClient.builder().endpoint(serverUrl).credentials(args[1], args[2]).build();
        // Checked first so a rerun against the same bucket does not try to create it again.
        if (!server.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build())) {
            server.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
        }

        FileStorageConfig config = new FileStorageConfig();
        config.setFileServerHttpUrl(serverUrl);
        config.setAuthUserName(args[1]);
        config.setAuthPassword(args[2]);
        BosMinIOClient client = new BosMinIOClient(config);

        for (Bucket bucket : client.getAllBuckets()) {
            System.out.println("bucket: " + bucket.name());
        }

        // Only the last segment of the local path is kept under example/, e.g. /tmp/a.txt becomes
        // example/a.txt.
        String fileName = "example/" + Path.of(filePath).getFileName();
        String textName = "example/hello.txt";
        client.upload(bucketName, fileName, filePath);
        client.upload(bucketName, textName, new ByteArrayInputStream("hello from a stream".getBytes(StandardCharsets.UTF_8)), Map.of("Content-Type", "text/plain"));
        for (String name : List.of(fileName, textName)) {
            System.out.println(name + " exists: " + client.isFileExists(bucketName, name) + ", size: " + client.getFileSize(bucketName, name));
        }

        System.out.println("download " + fileName + ":");
        // Raw bytes go straight to standard output; the following println ends the line because
        // the content may not.
        client.download(bucketName, fileName, System.out);
        System.out.println();
        // try-with-resources closes the stream and the connection behind it.
        try (InputStream in = client.getInputStream(bucketName, textName)) {
            System.out.println("getInputStream " + textName + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The printed URL carries a signature, so it can be opened without the keys.
        System.out.println("presigned URL: " + client.getFileUrl(bucketName, fileName));

        // Each object is deleted and then checked, so every line should report false.
        for (String name : List.of(fileName, textName)) {
            client.deleteFile(bucketName, name);
            System.out.println(name + " exists after delete: " + client.isFileExists(bucketName, name));
        }
    }
}
