package solnotra.zpe.zen;

import org.mindrot.jbcrypt.BCrypt;

import solnotra.HelperFunctions;
import solnotra.zpe.core.Main;
import solnotra.zpe.core.YASSRuntimeInterpreter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class represents a ZEN Client that connects to a ZEN Server. ZEN
 * servers allow for remote command execution.
 *
 */
public class ZENClient {

	BufferedReader in;
	PrintWriter out;
	Socket socket;
	String password = null;
	String host_name = "";
	int port_number;
	YASSRuntimeInterpreter zx;
        
        private String Pad(String s)
        {
            if(s == null || s.isEmpty())
            {
                return s;
            }
            int add_number = 16;
            int initial_len = s.length();
            if(initial_len == add_number)
            {
                return s;
            }
            if(initial_len > add_number)
            {
                return s.substring(0, add_number);
            }
            else
            {
                for(int i = initial_len; i < add_number; i++)
                {
                    s += i % initial_len;
                }
            }
            return s;
        }

	/**
	 * Creates an instance of this class. To actually connect to a server, run
	 * OpenConnection();
	 * @param hostName The host name or IP of the server.
	 * @param portNumber The port number on which the server is listening.
	 * @param ZX an instance of YASSRuntimeInterpreter
	 */
	public ZENClient(String hostName, int portNumber, YASSRuntimeInterpreter ZX) {
            this(hostName, null, portNumber, ZX);
	}
        
        /**
	 * Creates an instance of this class. To actually connect to a server, run
	 * OpenConnection();
	 * @param hostName The host name or IP of the server.
                 * @param p The password used to gain access to the server.
	 * @param portNumber The port number on which the server is listening.
	 * @param ZX an instance of YASSRuntimeInterpreter
	 */
	public ZENClient(String hostName, String p, int portNumber, YASSRuntimeInterpreter ZX) {
		host_name = hostName;
		port_number = portNumber;
		zx = ZX;
		password = Pad(p);
	}
        
        private void Send(String s, boolean encrypt){
            try{
                if(encrypt){
                    if(password!=null){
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
            catch(Exception e){
                out.println(s);
            }
        }

	/**
	 * Connects to a server and runs a terminal-like environment that
	 * communicates with the commands on the server. This method runs
	 * continuously until the server actively closes the connection.
	 *
	 */
	public void OpenPersistentConnection() {
		try {
			OpenConnection();
			MaintainConnection();
                        Send("clt:close_connection", true);
			Main.Print("Connection has been terminated.");
		} catch (UnknownHostException e) {
			Main.Print("Unknown host error. Check that host is actively running a ZENServer instance.");
		} catch (Exception e) {
			Main.Print(e.getMessage());
		} finally {
			try { socket.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Attempts to create a connection to the ZEN Server. This method is called
	 * explicitly by OpenPersistentConnection();
	 * @throws java.net.UnknownHostException
	 * @throws java.io.IOException
	 */
	public void OpenConnection() throws UnknownHostException, IOException {
		socket = new Socket(host_name, port_number);

		out = new PrintWriter(socket.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                
                Send("clt:open_connection", false);

                String fromServer;
                while ((fromServer = in.readLine()) != null) {
                    String cmd = fromServer.substring(0, 4);
                    String content = fromServer.substring(4);

                    if (!cmd.equals("svr:")) {
                        if(cmd.equals("msg:"))
                        {
				Main.Print(content);
                        }
                        continue;
                    }

                    if (content.equals("welcome")) {
                        Main.Print("Connection to server succeeded on port number " + port_number);
                    } else if (content.equals("ready")) {
                        break;
                    } else if (content.equals("password")) {
                        if (password == null) {
                            password = Pad(Main.ReadLine("Insert the password for the server now."));
                        }
                        String salt = BCrypt.gensalt();
                        Send("pwd:" + BCrypt.hashpw(password, salt), false);
                    }
                    else if (content.equals("Incorrect password")) {
                        System.out.println("Incorrect password");
                        socket.close();
                        throw new UnknownHostException("Connection refused.");
                    }
                }

                return;
	}

	/**
	 * Runs a terminal-like environment that sends/receives messages from a ZEN
	 * Server (armed).
	 * @throws Exception
	 */
	public void MaintainConnection() throws Exception {
		Main.Print("zpe_remote_command > ", true);

		getInput();

		String line = "";

		// Ends when the server closes the connection.
		while ((line = in.readLine()) != null) {
			ProcessLine(line);
		}

	}

	/**
	 * Sends the given command to the ZEN Server, executes it and returns the string.
	 * @param cmd
	 * @return
	 * @throws Exception
	 */
	public Object SendCommand(String cmd) throws Exception {
		String fromUser = "cmd:";
		fromUser += cmd;
                
                Send(fromUser,true);
		String fromServer;
		Object returnValue = null;

		if ((fromServer = in.readLine()) != null) {
			fromServer = processText(fromServer);
			if (fromServer.startsWith("msg:")) {
				returnValue = fromServer.substring(4, fromServer.length());
			}

		}
                Send("clt:close_connection", true);
		socket.close();
		return returnValue;
	}
        
        String processText(String line) throws Exception
        {
            if(password!=null)
            {
                return HelperFunctions.decrypt(password, password, line);
            }
            
            return line;
            
        }

	private void ProcessLine(String line) throws Exception {

		boolean ready = false;
                
		line = processText(line);

		String cmd = line.substring(0, 4);
		String content = line.substring(4);

		if (cmd.equals("svr:")) {
			if (content.equals("bye")) {
				Main.Print("The server closed the connection.");
				return;
			}
			if (content.equals("ready")) {
				ready = true;
				Main.Print("zpe_remote_command > ", true);
			}
		} else if (cmd.equals("msg:")) {
			Main.Print(content);
		}

		if (ready) {
			getInput();
		}
	}

	// One reader for the whole session, so that no piped line is lost between prompts.
	private final BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));

	private void getInput() throws IOException {
		String fromUser;
		String lineinput = "";
		lineinput = stdIn.readLine();
		fromUser = "cmd:";
		fromUser += lineinput;

		if (lineinput != null) {
			Main.Print("`" + lineinput + "` -> " + host_name + "[" + port_number + "]");
                        Send(fromUser,true);

		} else {
			Send("clt:close_connection", true);
		}
	}

}
