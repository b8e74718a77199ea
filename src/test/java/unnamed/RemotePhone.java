package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A second phone for the tests where two app sides meet (the app keeps its state in statics, so
 * each side needs a JVM of its own): a child JVM that starts the app against the test's stand-in
 * server and runs the AppDriver commands it reads, one a line, words separated by tabs. It answers
 * each with a line "@@ok result" or "@@fail reason".
 */
final class RemotePhone {

    private final Process process;
    private final BufferedReader replies;
    private final PrintWriter commands;

    private RemotePhone(Process process) {
        this.process = process;
        this.replies = new BufferedReader(new InputStreamReader(process.getInputStream()));
        this.commands = new PrintWriter(process.getOutputStream(), true);
    }

    /** Starts the second phone against the stand-in server of this JVM; options go to its JVM. */
    static RemotePhone start(String... options) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList("java", "-cp",
                System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Dhttp.proxyHost=127.0.0.1",
                "-Dhttp.proxyPort=" + AppDriver.server.getHttpPort(), "-DIMEI=remote-" + System.nanoTime()));
        command.addAll(java.util.Arrays.asList(options));
        command.add(RemotePhone.class.getName());
        RemotePhone phone = new RemotePhone(new ProcessBuilder(command).redirectErrorStream(true).start());
        phone.run("started");
        return phone;
    }

    /** Runs one command on the second phone and returns its result; a failure fails the test. */
    String run(String... words) throws Exception {
        if (!"started".equals(words[0])) {
            commands.println(String.join("\t", words));
        }
        for (String line; (line = replies.readLine()) != null; ) {
            if (line.startsWith("@@ok")) {
                return line.substring(Math.min(line.length(), 5));
            }
            if (line.startsWith("@@fail")) {
                throw new AssertionError("second phone: " + String.join(" ", words) + ": " + line.substring(7));
            }
        }
        throw new AssertionError("second phone ended");
    }

    void stop() {
        process.destroy();
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true);
        AppDriver.start(false);
        out.println("@@ok");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split("\t", -1);
            try {
                out.println("@@ok " + command(words));
            } catch (Throwable t) {
                out.println("@@fail " + t.toString().replace('\n', '|'));
            }
        }
        System.exit(0);
    }

    private static String command(String[] words) throws Exception {
        if ("create".equals(words[0])) {
            AppDriver.createAccount(words[1], words[2]);
        } else if ("fire".equals(words[0])) {
            Object[] args = new Object[words.length - 2];
            System.arraycopy(words, 2, args, 0, args.length);
            AppDriver.fire(words[1], args);
        } else if ("answer".equals(words[0])) {
            AppDriver.answer(Boolean.parseBoolean(words[1]));
        } else if ("text".equals(words[0])) {
            AppDriver.waitForText(words[1]);
        } else if ("frame".equals(words[0])) {
            return AppDriver.waitForFrame(Class.forName("unnamed." + words[1])).getClass().getName();
        } else if ("call".equals(words[0])) {
            // a static method of a test class, with one string argument, run on this phone
            java.lang.reflect.Method m = Class.forName(words[1]).getDeclaredMethod(words[2], String.class);
            m.setAccessible(true);
            return String.valueOf(m.invoke(null, words[3]));
        } else if ("texts".equals(words[0])) {
            return AppDriver.texts().replace('\n', '|');
        } else {
            throw new IllegalArgumentException("unknown command " + words[0]);
        }
        return "";
    }
}
