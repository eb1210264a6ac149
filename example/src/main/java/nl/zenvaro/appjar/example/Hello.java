/*
 * Prints a prompt without a line end, reads one line from standard input, then prints the
 * example.greeting property (default Hello), the arguments, the capitalized name and the
 * example.from property.
 */
package nl.zenvaro.appjar.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

/**
 * The example application: asks a name and greets it.
 */
public class Hello {

    public static void main(String[] args) throws IOException {
        System.out.print("Your name? ");
        String name = new BufferedReader(new InputStreamReader(System.in)).readLine();
        System.out.println(System.getProperty("example.greeting", "Hello") + " " + String.join(" ", args)
                + " and " + StringUtils.capitalize(name) + ", from " + System.getProperty("example.from"));
    }
}
