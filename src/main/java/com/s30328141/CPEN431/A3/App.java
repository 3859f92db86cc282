/*
 * Starts either the key-value server or the test client, using a command-line port or choices
 * typed on standard input. With at least one argument, the first one is taken as the server's port
 * and no prompts appear. Otherwise the user picks a mode and then gives a port, or an IP and a
 * port for the client. Server.start runs the server loop on its own thread, so main returns while
 * that thread keeps serving.
 */
package com.s30328141.CPEN431.A3;

import java.io.IOException;
import java.util.Scanner;

/**
 * Main Starting Class
 */
public class App 
{
    public static void main(String [] args) throws IOException
    {
        if (args.length >= 1)
        {
            Server server = new Server(args[0]);
            server.start();
        }
        else
        {
            System.out.println("Enter your choice: ");
            System.out.println("1: Server");
            System.out.println("2: Client (Tests)");
            Scanner scanner = new Scanner(System.in);
            String userInput = scanner.nextLine();
            // A non-numeric choice makes parseInt throw NumberFormatException, which ends the
            // program before the switch.
            int currInput = Integer.parseInt(userInput);
            switch (currInput)
            {
                case 1:
                    System.out.println("Enter Server Port Number: ");
                    userInput = scanner.nextLine();
                    Server server = new Server(userInput);
                    server.start();
                    break;
                case 2:
                    System.out.println("Please run the server in a separate instance.");
                    System.out.println("Enter Server IP: ");
                    String serverIP = scanner.nextLine();
                    System.out.println("Enter Server Port Number: ");
                    String serverPort = scanner.nextLine();
                    Client client = new Client(serverIP, serverPort);
                    client.runTests();
                    break;
                default:
                    System.out.println("Please restart and try again.");
                    break;
            }
        }
    }
}
