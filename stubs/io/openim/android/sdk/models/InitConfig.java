// Stand-in for the IM SDK's init configuration: server addresses and local storage directory.
package io.openim.android.sdk.models;

public class InitConfig {
    public String apiAddr;
    public String wsAddr;
    public String dataDir;
    public int logLevel = 3;
    public boolean isLogStandardOutput;
    public String logFilePath;

    public InitConfig(String apiAddr, String wsAddr, String dataDir) {
        this.apiAddr = apiAddr;
        this.wsAddr = wsAddr;
        this.dataDir = dataDir;
    }
}
