package com.zendeno.ant;

// The program that the profile test forks: prints the agent options it was started with.
public class PrintAgent {

    public static void main(String[] args) {
        // Prints null if the forked VM was started without this property.
        System.out.println(System.getProperty("zendeno.agent"));
    }

}
