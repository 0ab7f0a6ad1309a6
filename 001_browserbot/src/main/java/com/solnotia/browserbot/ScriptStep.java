/*
 * One script command with its arguments, plus start and end times that begin at 0.
 */
package com.solnotia.browserbot;

import java.util.Vector;

public class ScriptStep {
    public String command;
    public Vector<String> args;
    public long startTime, endTime;
    
    public ScriptStep(String command, Vector<String> args) {
        this.command = command;
        this.args = args;
        this.startTime = 0;
        this.endTime = 0;
    }
    
    /**
     * For a two-argument "type" command, returns a new vector with the second argument masked;
     * otherwise returns the original args.
     */
    public Vector<String> getLoggedArgs() {
        if (command.equals("type") && args.size() == 2) {
            Vector<String> maskedArgs = new Vector<String>();
            maskedArgs.add(args.get(0));
            maskedArgs.add("*****");
            return maskedArgs;
        }

        return args;
    }
}
