package stubs;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;

/**
 * Stands in for the app's update FTP server (ftp.FTP reads update.json, the APK, OTA files and
 * logos from it): Apache FtpServer on 127.0.0.1 and a free port, serving a folder read-only to
 * the anonymous user, passive data connections on free ports. start() points the app at it
 * through the system properties ftp.host and ftp.port.
 */
public class FtpFolderServer {

    private final FtpServer server;

    private FtpFolderServer(FtpServer server) {
        this.server = server;
    }

    /** Serves folder (its update/ folder is the server's /update). */
    public static FtpFolderServer start(File folder) throws FtpException {
        BaseUser user = new BaseUser();
        user.setName(UserManager.ANONYMOUS);
        user.setHomeDirectory(folder.getAbsolutePath());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);

        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassivePorts("0");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(users);
        factory.addListener("default", listener.createListener());
        FtpServer server = factory.createServer();
        server.start();
        System.setProperty("ftp.host", "127.0.0.1");
        System.setProperty("ftp.port", String.valueOf(factory.getListener("default").getPort()));
        return new FtpFolderServer(server);
    }

    /** Logins so far: the app logs in once for each update check and each download. */
    public int logins() {
        return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getTotalLoginNumber();
    }

    public void stop() {
        server.stop();
        System.clearProperty("ftp.host");
        System.clearProperty("ftp.port");
    }
}
