/*
 * Runs the server as a separate java process in a temporary folder of its own, and runs the
 * command tool inside this JVM against it. start writes httpd.props with port 0, a name-service
 * port taken from a briefly opened socket, and the administrator credentials. launch then builds
 * the java command line, starts the process and reads its output until a Listening line yields the
 * port. A daemon thread keeps appending the remaining output to m_output. agcmd captures
 * System.out and System.err around one tool run and returns the exit status together with the
 * captured text.
 */
package com.syrorio.srv.daemon;

import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server (AgServer, as bin/server starts it) in a process of its own, on a free port of this
 * machine and in a working folder of its own; and the tool's commands run against it.
 */
public class ServerProcess
{
    /**
     * start writes these into httpd.props; list, admin and the tests send them.
     */
    public static final String ADMIN = "admin", PASSWORD = "test-pw";

    /**
     * The working folder, which holds httpd.props and the databases and which restart launches in
     * again.
     */
    public final File dir;
    private Process m_process;
    /**
     * Parsed from the Listening line; stays 0 until launch has seen that line.
     */
    private int m_port;
    /**
     * A StringBuffer, because the drain thread appends to it while output() may be reading it.
     */
    private final StringBuffer m_output = new StringBuffer();

    private ServerProcess(File dir)
    {
        this.dir = dir;
    }

    /** Starts a server in a new folder; args are more AgServer arguments (such as -w name url). */
    public static ServerProcess start(String... args) throws Exception
    {
        ServerProcess s = new ServerProcess(Files.createTempDirectory("agserver").toFile());
        Properties p = new Properties();
        p.load(ServerProcess.class.getClassLoader().getResourceAsStream("httpd.props"));
        // Port 0 lets the server pick its own port, which launch then reads back from the server's
        // output.
        p.setProperty("http-server.com.syrorio.srv.port", "0");
        // The socket closes before the server starts, so its port was only free at that moment and
        // is not reserved.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            p.setProperty("http-server.com.syrorio.srv.nameServicePort", String.valueOf(free.getLocalPort()));
        }
        p.setProperty("http-server.com.syrorio.srv.admin.user", ADMIN);
        p.setProperty("http-server.com.syrorio.srv.admin.password", PASSWORD);
        try (FileOutputStream out = new FileOutputStream(new File(s.dir, "httpd.props"))) {
            p.store(out, null);
        }
        s.launch(args);
        return s;
    }

    /** Stops the server and starts it again on the same folder (and so the same databases). */
    public void restart() throws Exception
    {
        stop();
        launch();
    }

    private void launch(String... args) throws Exception
    {
        // SS_ROOT must be set; the classpath is target/classes followed by the list in
        // target/classpath.txt.
        File target = new File(System.getProperty("SS_ROOT"), "target");
        String cp = new File(target, "classes") + File.pathSeparator
            + new String(Files.readAllBytes(new File(target, "classpath.txt").toPath())).trim();
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-DSS_ROOT=" + System.getProperty("SS_ROOT"),
            "--patch-module=java.base=" + new File(target, "acl-classes"),
            "--add-exports", "java.base/java.security.acl=ALL-UNNAMED",
            "--add-exports", "java.naming/com.sun.jndi.toolkit.url=ALL-UNNAMED",
            "--add-exports", "java.xml/com.sun.org.apache.xerces.internal.jaxp=ALL-UNNAMED",
            "-Djavax.xml.parsers.SAXParserFactory=com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl",
            "-Dorg.omg.CORBA.ORBClass=com.syrorio.jbroker.orb.ORB",
            "-cp", cp, "com.syrorio.srv.AgServer", "-p", "httpd.props"));
        // Extra args, such as -w name url, go after -p httpd.props; the server reads that file
        // from dir, its working directory.
        cmd.addAll(Arrays.asList(args));
        // Errors are merged into stdout, so a single reader sees all of the output.
        m_process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
        Pattern listening = Pattern.compile("Listening: http://[^:]+:(\\d+)/");
        for (String line; (line = in.readLine()) != null; ) {
            m_output.append(line).append('\n');
            Matcher m = listening.matcher(line);
            if (m.find()) {
                m_port = Integer.parseInt(m.group(1));
                // Keeps reading the rest of the output so the server cannot block on a full pipe;
                // as a daemon thread it does not keep the test JVM alive.
                Thread drain = new Thread(() -> {
                    try {
                        for (String l; (l = in.readLine()) != null; )
                            m_output.append(l).append('\n');
                    } catch (IOException e) {
                    }
                });
                drain.setDaemon(true);
                drain.start();
                return;
            }
        }
        throw new IllegalStateException("the server did not start:\n" + m_output);
    }

    /** host:port of the running server. */
    public String server()
    {
        return "localhost:" + m_port;
    }

    /** What the server process has printed so far. */
    public String output()
    {
        return m_output.toString();
    }

    /** The entries of a folder of a webbase (its location as AGC names it), asked for as the administrator. */
    public MetaData list(String db, String folder) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + server() + "/" + db + "/" + folder + "?access-mode=binary"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((ADMIN + ":" + PASSWORD).getBytes())).build();
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        // Only a 200 is parsed; any other status throws and names the webbase and the folder.
        if (r.statusCode() != 200)
            throw new IllegalStateException("HTTP " + r.statusCode() + " for " + db + "/" + folder);
        MetaData parent = new MetaData();
        // The entries are parsed as children of a fresh MetaData, which is returned.
        MetaDataParser.parseStream(new ByteArrayInputStream(r.body()), parent, null);
        return parent;
    }

    public boolean isRunning()
    {
        return m_process.isAlive();
    }

    public void stop() throws InterruptedException
    {
        // waitFor makes stop return only after the process has exited, which lets
        // SecurityCommandsTest open the databases directly afterwards.
        m_process.destroy();
        m_process.waitFor();
    }

    /** What a command printed, and its exit status (1 for a command that threw). */
    public static class Result
    {
        public final int status;
        public final String output;

        Result(int status, String output)
        {
            this.status = status;
            this.output = output;
        }

        public String toString()
        {
            return status + ": " + output;
        }
    }

    /** Runs the tool's command line as bin/agcmd does, short of exiting. */
    public static Result agcmd(String... args)
    {
        // System.out and System.err are global, so concurrent runs would capture each other's
        // text; both streams are restored in finally.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buf, true);
        System.setOut(capture);
        System.setErr(capture);
        int status;
        try {
            // An anonymous subclass calls go with null as its first argument, and its int result
            // becomes the status.
            status = new AgoCommandLineProcessor() {
                int run(String[] a) throws Exception { return go(null, a); }
            }.run(args);
        } catch (Exception e) {
            capture.println(AgoException.getExceptionMessage(e));
            status = 1;
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new Result(status, buf.toString());
    }

    /** Runs a command as the administrator against this server: command, server, then args. */
    public Result admin(String command, String... args)
    {
        List<String> all = new ArrayList<String>();
        all.add(command);
        all.add(server());
        all.addAll(Arrays.asList(args));
        all.addAll(Arrays.asList("-U", ADMIN, "-P", PASSWORD));
        return agcmd(all.toArray(new String[0]));
    }
}
