package solnotra.zpe.zen;

import solnotra.HelperFunctions;

class serverThread extends Thread {

    String command = "";

    serverThread(String cmd) {
        setDaemon(true);
        command = cmd;
    }

    public void run() {
        HelperFunctions.ShellExec(command);
    }
}
