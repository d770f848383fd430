/*
 * Stand-in for the robot's SSH host that FragmentSettings.SshUpdater logs into: Apache MINA sshd
 * on 127.0.0.1:22 that accepts user pi with password raspberry and records each command it is
 * asked to run, never running it.
 */
package standin;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SshStandIn {
    public static final int PORT = 22;

    /** The commands asked for, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private SshServer server;

    public void start() throws IOException {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(PORT);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "pi".equals(user) && "raspberry".equals(password));
        server.setCommandFactory((channel, command) -> new Command() {
            private ExitCallback exit;

            @Override
            public void start(ChannelSession channel, Environment env) {
                commands.add(command);
                System.out.println("ssh: " + command);
                exit.onExit(0);
            }

            @Override
            public void destroy(ChannelSession channel) {
            }

            @Override
            public void setExitCallback(ExitCallback callback) { exit = callback; }
            @Override
            public void setInputStream(InputStream in) { }
            @Override
            public void setOutputStream(OutputStream out) { }
            @Override
            public void setErrorStream(OutputStream err) { }
        });
        server.start();
    }
}
