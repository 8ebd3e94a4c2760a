/*
 * Stand-in for the set-top box's recovery system service ("recovery", which
 * android.os.RecoverySystem.installPackage asks to install a system package on the next boot into
 * recovery). The device's service needs a system app and a reboot; a run or test registers this
 * one under that service name instead, and it only records each install request.
 */
package standin;

import android.os.IRecoverySystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the recovery commands it is given ("--update_package=<path>\n--locale=<tag>\n") and
 * accepts every request, as the device's service does when the package can be installed.
 */
public class StandInRecovery extends IRecoverySystem.Default {

    private final List<String> commands = new ArrayList<>();

    @Override
    public synchronized boolean setupBcb(String command) {
        commands.add(command);
        return true;
    }

    @Override
    public boolean allocateSpaceForUpdate(String packageFilePath) {
        return true;
    }

    /** The paths of the packages asked to be installed, oldest first. */
    public synchronized List<String> getInstalledPackages() {
        List<String> out = new ArrayList<>();
        for (String command : commands) {
            for (String line : command.split("\n")) {
                if (line.startsWith("--update_package=")) {
                    out.add(line.substring("--update_package=".length()));
                }
            }
        }
        return out;
    }
}
