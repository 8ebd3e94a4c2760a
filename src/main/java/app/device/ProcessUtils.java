/*
 * Finds and kills processes by running shell commands. findPids runs ps, parses its text output
 * into the PIDs of rows whose name column matches exactly, and returns them sorted ascending.
 * killProcess tries the Android API and then a kill -9 command for one PID. Both check the child's
 * exit status afterwards without waiting for it.
 */
package app.device;

import util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ProcessUtils {

    public static final Pattern whitespacePattern = Pattern.compile("[\\s]+");

    public static final List<Integer> findPids(String processName) {
        List<Integer> pids = new ArrayList<Integer>();
        // A name that StringUtils.isEmpty accepts returns the empty list without running ps.
        if (StringUtils.isEmpty(processName)) {
            return pids;
        }

        Process proc = null;
        InputStream is = null;

        try {
            proc = Runtime.getRuntime().exec("ps");
            is = proc.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String line = null;
            String[] pidInfo = null;
            int lineno = 0;
            while ((line = br.readLine()) != null) {
                lineno++;
                // The first line is the ps header and is skipped.
                if (lineno > 1) {
                    pidInfo = whitespacePattern.split(line);

                    try {
                        // Only rows with exactly nine columns count, with the PID in column two
                        // and the name in column nine; for example, u0_a5 1234 300 1000 200 0 0 S
                        // com.app gives 1234 for com.app. A leading space would add an empty first
                        // token and shift the columns, and a non-numeric PID is dropped by the
                        // inner catch.
                        if (pidInfo != null && pidInfo.length == 9) {
                            if (processName.equals(pidInfo[8])) {
                                pids.add(Integer.valueOf(pidInfo[1]));
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }

            if (proc != null) {
                try {
                    // exitValue throws IllegalThreadStateException while ps is still running; both
                    // that case and a nonzero exit destroy the process.
                    if (proc.exitValue() != 0) {
                        proc.destroy();
                    }
                } catch (IllegalThreadStateException e) {
                    proc.destroy();
                }
            }
        }

        Collections.sort(pids, new Comparator<Integer>() {

            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.intValue() - o2.intValue();
            }

        });

        return pids;
    }

    public static final void killProcess(int pid) {
        try {
            // Both kill paths run whether or not the first one worked, and failures in either are
            // ignored.
            android.os.Process.killProcess(pid);
        } catch (Exception e) {
        }

        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec("kill -9 " + pid);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (proc != null) {
                try {
                    // A kill command that is still running is left alone here; only a nonzero exit
                    // destroys it.
                    if (proc.exitValue() != 0) {
                        proc.destroy();
                    }
                } catch (IllegalThreadStateException e) {
                }
            }
        }
    }
}
