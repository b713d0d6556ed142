/*
 * Wraps a MinIO client built from a FileStorageConfig, and offers bucket listing, upload,
 * download, stream, delete, existence, size and presigned-URL calls. Each object-level call first
 * passes its object name through encodeFileName, so an upload and a later read map the same caller
 * name to the same stored key, as long as the encoding property has not changed between them.
 * Three JVM system properties are read on every call: one turns on info logging, one keeps upload
 * temp files, and one turns on name encoding. Both upload methods first require the bucket to
 * exist. Stream uploads are buffered to a temp file so the object size is known before sending.
 */
package kd.bos.filestorage.minio.minioclient;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.UploadObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;
import io.minio.http.Method;
import io.minio.messages.Bucket;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

public class BosMinIOClient {

    /**
     * Name of a JVM system property. When it is "true", the temp file made by the stream upload is
     * kept after the upload.
     */
    private static String MINIO_TEMP_RETAIN = "minio.temp.retain";

    /**
     * Name of a JVM system property that turns on the info-level logs; see needLog.
     */
    private static String MINIO_LOG_ENABLE = "minio.log.enable";

    /**
     * Name of a JVM system property that turns on object-name rewriting in encodeFileName.
     */
    private static String MINIO_FILENAME_ENCODE_ENABLE = "minio.filename.encode.enable";

    private static Log logger = LogFactory.getLog(BosMinIOClient.class);

    private MinioClient minioClient;

    /**
     * Used only in log messages.
     */
    private String minioServerUrl;

    private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);

    public BosMinIOClient(FileStorageConfig fileStorageConfig) {
        // The URL is stored before validation, so it is set even when validation or client
        // creation fails.
        this.minioServerUrl = fileStorageConfig.getFileServerHttpUrl();
        try {
            // Any failure here is logged and not rethrown, so construction still succeeds and
            // minioClient stays null.
            validFileStorageConfig(fileStorageConfig);
            this.minioClient = createMinioClient(fileStorageConfig);
        } catch (Exception e) {
            logger.error("Error occurred while creating minioClient: " + e.getMessage(), e);
        }
    }

    /**
     * 检查必要属性
     *
     * @param config
     * @throws KDException
     */
    private void validFileStorageConfig(FileStorageConfig config) throws KDException {

        //定义校验属性
        Map<String, String> properties = new HashMap<>();
        // Only these two values are checked; the password is passed to the builder without a
        // check.
        properties.put("fileServerHttpUrl", config.getFileServerHttpUrl());
        properties.put("authUserName", config.getAuthUserName());

        // 校验属性
        List<String> errorMsgs = new ArrayList<>();
        // Each empty or null value adds one message. Because a HashMap is used, the order of the
        // messages is not fixed.
        properties.forEach((property, value) -> {
            if (StringUtils.isEmpty(value)) {
                errorMsgs.add(property + " is empty!");
            }
        });

        if (!errorMsgs.isEmpty()) {
            String errorMsg = String.join(" ", errorMsgs);
            logger.error(errorMsg);
            // KDException is thrown without being declared, so it is unchecked. The constructor's
            // catch receives it.
            throw new KDException(new Exception(), BosErrorCode.minioInitError, errorMsg);
        }
    }

    /**
     * 构建 minioClient
     *
     * @param fileStorageConfig
     * @return
     */
    private MinioClient createMinioClient(FileStorageConfig fileStorageConfig) {

        //minio配置属性
        String serverUrl = fileStorageConfig.getFileServerHttpUrl();
        String userName = fileStorageConfig.getAuthUserName();

        if (needLog()) {
            // The password is left out of this log line.
            logger.info("serverUrl:" + serverUrl + ", userName:" + userName);
        }

        //创建 minioClient
        return MinioClient.builder().endpoint(fileStorageConfig.getFileServerHttpUrl()).credentials(fileStorageConfig.getAuthUserName(), fileStorageConfig.getAuthPassword()).build();
    }

    public List<Bucket> getAllBuckets() throws InvalidKeyException, ErrorResponseException, IllegalArgumentException, InsufficientDataException, InternalException, InvalidResponseException, NoSuchAlgorithmException, ServerException, XmlParserException, IOException {
        if (needLog()) {
            logger.info("list all buckets, minioServerUrl:{}", minioServerUrl);
        }
        // This lists every bucket visible to the credentials. No name encoding applies here.
        return minioClient.listBuckets();
    }

    /**
     * 上传文件至 MinIO
     *
     * @param bucketName
     * @param fileName
     * @param filePath
     */
    public void upload(String bucketName, String fileName, String filePath) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        if (needLog()) {
            logger.info("upload file by filePath: {}, bucketName: {}, fileName: {}, minioServerUrl:{}", filePath, bucketName, fileName, minioServerUrl);
        }
        try {
            // 校验文服中文件夹是否存在
            checkBucket(bucketName);

            // Encoding happens after the bucket check, so it affects only the object key, never
            // the bucket name.
            fileName = encodeFileName(fileName);

            // 上传文件
            UploadObjectArgs.Builder builder = UploadObjectArgs.builder().bucket(bucketName).object(fileName).filename(filePath);
            // uploadObject reads the local file at filePath itself, so the caller keeps ownership
            // of that file.
            minioClient.uploadObject(builder.build());
        } catch (Exception e) {
            logger.error("Error occurred while uploading file", e);
            // This is a precise rethrow: only the checked types the try block can throw escape,
            // which matches the throws clause.
            throw e;
        }
    }

    /**
     * 上传文件至 MinIO
     *
     * @param bucketName
     * @param fileName
     * @param inputStream
     */
    public void upload(String bucketName, String fileName, InputStream inputStream, Map<String, String> headers) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        if (needLog()) {
            logger.info("upload file by inputStream, bucketName: {}, fileName: {}, minioServerUrl:{}", bucketName, fileName, minioServerUrl);
        }
        // Declared outside the try so the finally block can delete the file, even when the upload
        // fails after it was created.
        Path tempFilePath = null;
        try {
            // 校验文服中文件夹是否存在
            checkBucket(bucketName);

            // inputStream 转为临时文件
            tempFilePath = getTempBin(inputStream, fileName);
            // Reading back from a file lets available() report the remaining byte count, which
            // serves as the known object size.
            inputStream = new FileInputStream(tempFilePath.toFile());

            // The temp file's extension is taken from the unencoded name, because encoding happens
            // only after the copy.
            fileName = encodeFileName(fileName);

            // 上传文件
            PutObjectArgs putObjectArgs = PutObjectArgs.builder().bucket(bucketName).object(fileName).stream(inputStream, inputStream.available(), -1).extraHeaders(headers).build();
            minioClient.putObject(putObjectArgs);
        } catch (Exception e) {
            logger.error("Error occurred while uploading file", e);
            throw e;
        } finally {
            // clear
            IOUtils.closeQuietly(inputStream);
            // 删除临时文件
            if (tempFilePath != null && tempFilePath.toFile().exists() && !Boolean.getBoolean(MINIO_TEMP_RETAIN)) {
                tempFilePath.toFile().delete();
            }
        }
    }

    /**
     * Copies the whole stream into a new temp file and returns its path. Example: for "report.pdf"
     * the file gets the suffix ".pdf". With no dot the suffix is null, and Files.createTempFile
     * then uses ".tmp".
     */
    public Path getTempBin(InputStream inputStream, String originFileName) throws IOException {
        // 无扩展名时使用默认后缀
        int dotIndex = originFileName.lastIndexOf(".");
        String fileExtension = dotIndex >= 0 ? originFileName.substring(dotIndex) : null;
        String tempFileName = "tempfile-" + System.currentTimeMillis();
        // createTempFile adds its own unique part after the prefix, so two calls in the same
        // millisecond still get different files.
        Path path = Files.createTempFile(tempFileName, fileExtension);
        // REPLACE_EXISTING is needed because createTempFile has already created the empty file.
        // Without it, the copy would fail because the target exists.
        Files.copy(inputStream, path, StandardCopyOption.REPLACE_EXISTING);
        // The input stream is closed here, so the caller must not use it afterwards.
        IOUtils.closeQuietly(inputStream);
        if (needLog()) {
            logger.info("Original file: {} ,temp file: {}", originFileName, path.toString());
        }
        return path;
    }


    /**
     * 从 minio 下载文件
     *
     * @param bucketName
     * @param fileName
     * @param out
     */
    public void download(String bucketName, String fileName, OutputStream out) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        if (needLog()) {
            logger.info("download form minio:{}, bucketName:{}, fileName: {}", minioServerUrl, bucketName, fileName);
        }
        InputStream input = null;
        try {
            fileName = encodeFileName(fileName);

            // 下载文件
            input = minioClient.getObject(GetObjectArgs.builder().bucket(bucketName).object(fileName).build());
            // Copies the whole object into out. Only the object stream is closed; out stays open
            // for the caller.
            IOUtils.copy(input, out);
        } catch (Exception e) {
            // By this point fileName may hold the encoded key, so the log shows the name as
            // stored.
            logger.error("Error occurred while downloading file - bucket: {}, fileName: {}", bucketName, fileName, e);
            throw e;
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * 获取文件下载流
     *
     * @param bucketName
     * @param fileName
     * @return
     * @throws InvalidKeyException
     * @throws ErrorResponseException
     * @throws IllegalArgumentException
     * @throws InsufficientDataException
     * @throws InternalException
     * @throws InvalidResponseException
     * @throws NoSuchAlgorithmException
     * @throws ServerException
     * @throws XmlParserException
     * @throws IOException
     */
    public InputStream getInputStream(String bucketName, String fileName) throws InvalidKeyException, ErrorResponseException, IllegalArgumentException, InsufficientDataException, InternalException, InvalidResponseException, NoSuchAlgorithmException, ServerException, XmlParserException, IOException {
        if (needLog()) {
            logger.info("getInputStream form minio:{}, bucketName:{}, fileName: {}", minioServerUrl, bucketName, fileName);
        }

        fileName = encodeFileName(fileName);

        // The returned stream is open and holds the connection; the caller must close it.
        return minioClient.getObject(GetObjectArgs.builder().bucket(bucketName).object(fileName).build());
    }

    /**
     * 删除文件
     *
     * @param bucketName
     * @param fileName
     */
    public void deleteFile(String bucketName, String fileName) throws InvalidKeyException, ErrorResponseException, IllegalArgumentException, InsufficientDataException, InternalException, InvalidResponseException, NoSuchAlgorithmException, ServerException, XmlParserException, IOException {
        if (needLog()) {
            logger.info("deleteFile from minio:{}, bucketName:{}, fileName: {}", minioServerUrl, bucketName, fileName);
        }

        fileName = encodeFileName(fileName);

    	// No existence check is made before the removal.
    	minioClient.removeObject(RemoveObjectArgs.builder().bucket(bucketName).object(fileName).build());

        if (needLog()) {
            // After encoding, this logs the stored key, not the name the caller passed in.
            logger.info("deleteFile success, bucketName:{}, fileName: {}", bucketName, fileName);
        }
    }


    /**
     * 校验文件是否存在
     *
     * @param bucketName
     * @param objectName
     * @return
     * @throws ServerException
     * @throws InsufficientDataException
     * @throws ErrorResponseException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidResponseException
     * @throws XmlParserException
     * @throws InternalException
     */
    public boolean isFileExists(String bucketName, String objectName) throws ServerException, InsufficientDataException,
            ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException,
            XmlParserException, InternalException {

        if (needLog()) {
            logger.info("isFileExists minio:{}, bucketName:{}, objectName: {}", minioServerUrl, bucketName, objectName);
        }

        StatObjectResponse sObjectStat = null;
        try {
            objectName = encodeFileName(objectName);

            // 查询文件信息
            sObjectStat = minioClient.statObject(StatObjectArgs.builder().bucket(bucketName).object(objectName).build());
            // Returns false only in the catch below. A response here means the object exists.
            return (sObjectStat != null);
        } catch (ErrorResponseException e) {
            // A "missing object" is detected only by this text in the error message. Any other
            // ErrorResponseException is rethrown.
            if (StringUtils.isNotEmpty(e.getMessage()) && e.getMessage().contains("Object does not exist")) {
                logger.info("BucketName: {}, objectName: {}, doesn't exist", bucketName, objectName);
                return false;
            }
            throw e;
        }
    }


    /**
     * 判断文件夹是否存在
     *
     * @param bucketName
     * @return
     * @throws ServerException
     * @throws InsufficientDataException
     * @throws ErrorResponseException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidResponseException
     * @throws XmlParserException
     * @throws InternalException
     */
    private void checkBucket(String bucketName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        // 校验文件夹是否存在，不存在则抛出异常
        boolean isExist = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
        // Turns a missing bucket into an unchecked KDException with a bucket-not-exist code, so
        // both upload methods stop before any data is sent.
        if (!isExist) {
            String errorMsg = "Bucket: " + bucketName + " not exist";
            logger.error(errorMsg);
            throw new KDException(BosErrorCode.minioBucketNotExist, errorMsg);
        }
    }

    /**
     * 获取文件大小
     *
     * @param bucketName
     * @param fileName
     * @return
     * @throws ServerException
     * @throws InsufficientDataException
     * @throws ErrorResponseException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidResponseException
     * @throws XmlParserException
     * @throws InternalException
     */
    public long getFileSize(String bucketName, String fileName) throws ServerException, InsufficientDataException, ErrorResponseException, IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidResponseException, XmlParserException, InternalException {
        // No logging here. The size comes from object metadata and is in bytes; a missing object
        // ends in an exception, not in 0.
        StatObjectResponse sObjectStat = null;
        fileName = encodeFileName(fileName);

        sObjectStat = minioClient.statObject(StatObjectArgs.builder().bucket(bucketName).object(fileName).build());
        return sObjectStat.size();
    }

    /**
     * 获取文件预签名链接
     *
     * @param bucketName
     * @param fileName
     * @return
     * @throws InvalidKeyException
     * @throws ErrorResponseException
     * @throws IllegalArgumentException
     * @throws InsufficientDataException
     * @throws InternalException
     * @throws InvalidResponseException
     * @throws NoSuchAlgorithmException
     * @throws XmlParserException
     * @throws ServerException
     * @throws IOException
     */
    public String getFileUrl(String bucketName, String fileName) throws InvalidKeyException, ErrorResponseException, IllegalArgumentException, InsufficientDataException, InternalException, InvalidResponseException, NoSuchAlgorithmException, XmlParserException, ServerException, IOException {
        if (needLog()) {
            logger.info("getFileUrl minio:{}, bucketName:{}, fileName:{}", minioServerUrl, bucketName, fileName);
        }

        fileName = encodeFileName(fileName);

        // Gives a signed GET URL with the library's default expiry. No server check is made that
        // the object exists.
        return minioClient.getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder().method(Method.GET).bucket(bucketName).object(fileName).build());
    }

    private static boolean needLog() {
        // Read on every call, so setting the property at runtime takes effect at once.
        return Boolean.getBoolean(MINIO_LOG_ENABLE);
    }

    private String encodeFileName(String fullPathFileName) throws UnsupportedEncodingException {
        // When encoding is off, the name is used as the key unchanged.
        if (!Boolean.getBoolean(MINIO_FILENAME_ENCODE_ENABLE)) {
            return fullPathFileName;
        }

        // Only the part after the last '/' is encoded; the directory part, with its '/', is kept as
        // given. A name with no '/' has an empty directory part.
        int lastIndex = fullPathFileName.lastIndexOf("/");
        // Example: for "dir/sub/a b.txt", lastIndex is 7, so path is "dir/sub/" and fileName is "a
        // b.txt". With no '/', lastIndex is -1, so path is "" and fileName is the whole string.
        String path = fullPathFileName.substring(0, lastIndex + 1);
        String fileName = fullPathFileName.substring(lastIndex + 1);

        //替换 %
        String encodedFileName = URLEncoder.encode(fileName, "utf-8").replaceAll("%", "");

        // Names longer than 100 characters after encoding are replaced by a short, repeatable key.
        // The same input always gives the same key.
        if (encodedFileName.length() > 100) {
            //长度超过一百
            char[] cvalue = new char[encodedFileName.length()];
            encodedFileName.getChars(0, encodedFileName.length(), cvalue, 0);

            //计算哈希值
            int hashCode = stringHashCode(0, cvalue);

            // The key is the encoded length followed by the hash in hex. Long.toHexString widens
            // the int with its sign, so a negative hash gives 16 digits. Example: length 120 and
            // hash -1 give "120ffffffffffffffff".
            encodedFileName = encodedFileName.length() + Long.toHexString(hashCode);
        }

        return path + encodedFileName;
    }


    /**
     * Applies the same 31-based formula as String.hashCode, with int overflow wrapping. A nonzero
     * starting hash, or an empty array, returns the starting value unchanged. The only caller
     * passes 0.
     */
    private int stringHashCode(int hash, char[] value) {
        int h = hash;
        if (h == 0 && value.length > 0) {
            for (int i = 0; i < value.length; i++) {
                h = 31 * h + value[i];
            }
        }

        return h;
    }

}
