package solnotra.zpe.zen;

import org.mindrot.jbcrypt.BCrypt;

import solnotra.HelperFunctions;
import solnotra.zpe.core.Main;
import solnotra.zpe.core.YASSRuntimeInterpreter;
import solnotra.zpe.gui.ServerMessages;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * This class represents a ZEN Server instance. ZEN servers act as shells to
 * allow for remote command/execution of ZPE files.
 *
 */
public class ZENServer implements Runnable {

	/**
	 * Creates an instance of the server environment with optional accompanying
	 * GUI. To actually start answering to client connections, you need to run
	 * Start(int portNumber,int permissionLevel) or Start(int portNumber,int
	 * permissionLevel,String password)
	 *
	 * @param showGUI Indicates whether the GUI for this should be shown.
	 * @param z An instance of YASSRuntimeInterpreter to execute the commands
	 * the client sends.
	 */
	public ZENServer(boolean showGUI, YASSRuntimeInterpreter z) {
            
		zx = z;
		if (showGUI) {
			try {
				ServerMessages sm = new ServerMessages();
				sm.setSize(new Dimension(400, 400));
				sm.setAlwaysOnTop(true);
				sm.setTitle("ZPEServer message center");
				sm.setVisible(true);
			} catch (Exception e) {
				System.out.println("Unable to create GUI");
			}
		}
	}
	int port_number = 0;
	int permission_level = 0;
	String password = null;
	YASSRuntimeInterpreter zx;
	ZENClient linked_client = null;
        
        private String Pad(String in)
        {
            return HelperFunctions.Pad(in, 16);
        }

	/**
	 * Tells the server to start listening on a specific port at a specific
	 * permission level.
	 *
	 * @param portNumber The port number that the server is to use.
	 * @param permissionLevel The permission level that the server executes code
	 * at.
	 */
	public void Start(int portNumber, int permissionLevel) {
		Start(portNumber, permissionLevel, null);
	}

	/**
	 * Tells the server to start listening on a specific port at a specific
	 * permission level.
	 *
	 * @param portNumber The port number that the server is to use.
	 * @param permissionLevel The permission level that the server executes code
	 * at.
	 * @param pass The password that the client must know to be allowed to
	 * interact with this server.
	 */
	public void Start(int portNumber, int permissionLevel, String pass) {
		port_number = portNumber;
		permission_level = permissionLevel;
		password = Pad(pass);
                
		run();
	}
        
        String processText(String line) throws Exception
        {
            if(password!=null)
            {
                return HelperFunctions.decrypt(password, password, line);
            }
            
            return line;
            
        }

	private Object Execute(String s, PrintWriter out) {
		Main.PERMISSION_LEVEL = permission_level;
		try {
			
			return zx.RunCodeInMainFunction(s);
		} catch (Exception e) {
			return e.getMessage();
		}

	}
        
        void Send(PrintWriter out, String s, boolean encrypt)
        {
            
            try{
                if(encrypt){
                    if(password != null){
                        out.println(HelperFunctions.encrypt(password, password, s));
                    }
                    else{
                        out.println(s);
                    }
                }
                else{

                    out.println(s);
                }
            }
            catch(Exception e)
            {
                out.println(s);
            }
        }
        
        
        ArrayList<Socket> openSocks = new ArrayList<>();
        HashMap<String,String> keys = new HashMap<>();

	@Override
	public void run() {
		String inputLine;
		ServerSocket serverSocket = null;

		while (true) { //listen forever, serve many
			try {
                                try{serverSocket.close();}catch(Exception e){}
                            
				serverSocket = new ServerSocket(port_number);
				
				try (Socket clientSocket = serverSocket.accept()) {
                                    String ip_address = "";

                                    PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                                    BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                                    boolean connected = false;
                                    while ((inputLine = in.readLine()) != null) {
                                            if(inputLine.equals("clt:open_connection"))
                                            {
                                                connected = true;
                                                break;
                                            }
                                    }
                                    Send(out, "svr:welcome",false);
                                    Send(out, "msg:Welcome to ZPE Remote.",false);

                                    boolean authenticated = true;
                                    if (password != null) {
                                        authenticated = false;

                                        Send(out, "svr:password",false);

                                        while ((inputLine = in.readLine()) != null) {
                                                String cmd = inputLine.substring(0, Math.min(4, inputLine.length()));
                                                String content = inputLine.substring(cmd.length());

                                                if (cmd.equals("pwd:")) {
                                                    if (BCrypt.checkpw(password, content))
                                                    {
                                                            authenticated = true;
                                                            Main.Print("Successful authentication");
                                                            break;
                                                    } else {
                                                        Send(out, "svr:Incorrect password",false);
                                                        clientSocket.close();
                                                    }
                                                }
                                        }
                                    }

                                    if (authenticated) {
                                        Send(out, "svr:ready",false);
                                        DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                                        Date dateobj = null;

                                        ip_address = clientSocket.getInetAddress().toString();
                                        if (ip_address.startsWith("/")) {
                                            ip_address = ip_address.substring(1, ip_address.length());
                                        }

                                        while ((inputLine = in.readLine()) != null) {

                                                inputLine = processText(inputLine);
                                                String cmd = inputLine.substring(0, Math.min(4, inputLine.length()));
                                                String content = inputLine.substring(cmd.length());

                                                if (cmd.equals("clt:")) {
                                                    if (content.equals("close_connection")) {
                                                        Main.Print("Connection terminated");
                                                        openSocks.remove(clientSocket);
                                                        clientSocket.close();
                                                        break;
                                                    }
                                                    if (content.equals("open_connection")) {
                                                        connected = true;
                                                        dateobj = new Date();
                                                        openSocks.add(clientSocket);
                                                        Main.Print(ip_address + " connected at " + df.format(dateobj));
                                                    }

                                                } else if (cmd.equals("cmd:")) {
                                                    String output = "";
                                                    Main.Print("Executing command for " + ip_address + " : " + content);

                                                    Object o = Execute(content, out);
                                                    if (o != null) {
                                                        if (!o.toString().equals("")) {
                                                            output += o.toString();
                                                        }
                                                    }
                                                    Send(out, "msg:" + output, true);

                                                    if (output.equals("") || output == null) {
                                                        output = "null";
                                                    }

                                                    Main.Print("Result: " + output);
                                                    Send(out, "svr:ready", true);
                                                }
                                                if (!connected) {

                                                    clientSocket.close();
                                                    break;

                                                }
                                        }
                                        clientSocket.close();
                                    }
                                }
			} catch (Exception e) {
                            System.out.println(e);
				try {
					if (serverSocket != null) {
						serverSocket.close();
					}
				} catch (Exception se) {
                                    Main.PrintError(se.getMessage());
				}
				if (e instanceof BindException) {
					System.out.println("Server address already in use. Use a different port.");
					return;
				}
			}
		}
	}
}
