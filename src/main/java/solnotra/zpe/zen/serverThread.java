package solnotra.zpe.zen;

import solnotra.HelperFunctions;

class serverThread extends Thread {

    String command = "";

    /**
     * Not a daemon: the program waits until the shell has started the command.
     */
    serverThread(String cmd) {
        command = cmd;
    }

    public void run() {
        HelperFunctions.ShellExec(command);
    }
}
