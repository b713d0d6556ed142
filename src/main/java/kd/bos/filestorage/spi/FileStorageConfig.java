/*
 * Plain mutable holder for the file server address and credentials, filled through setters and
 * passed to the BosMinIOClient constructor in the example and tests; every field stays null until
 * set.
 */
package kd.bos.filestorage.spi;

/**
 * 文件服务配置：由调用方填写
 */
public class FileStorageConfig {

    /**
     * Server endpoint, given as an http URL with host and port in the example and tests.
     */
    private String fileServerHttpUrl;

    /**
     * Holds the access key in the example and tests.
     */
    private String authUserName;

    private String authPassword;

    public String getFileServerHttpUrl() {
        return fileServerHttpUrl;
    }

    public void setFileServerHttpUrl(String fileServerHttpUrl) {
        this.fileServerHttpUrl = fileServerHttpUrl;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public void setAuthUserName(String authUserName) {
        this.authUserName = authUserName;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }
}
