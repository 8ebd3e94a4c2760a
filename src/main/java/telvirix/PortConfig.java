/*
 * Holds three mutable static port numbers for API, event and command traffic.
 */
package telvirix;

public class PortConfig {

    public static class Ports {
        public static int apiPort = 5020;
        public static int eventPort = 5021;
        public static int commandPort = 5022;


    }

}
