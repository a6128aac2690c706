/*
 * Describes one command to run against a camera: its code, parameters, callbacks and a result
 * slot, with a 5000 timeout set by the constructor. A static list shared by all instances records
 * live targets. Constructing an item with a non-null target registers it, removeTarget drops it,
 * and canRespondCommand tells whether an item's target is still registered. All three lock on that
 * list.
 */
package com.mellaro.shared.dslr.core;

import java.util.ArrayList;
import java.util.List;

public class CommandItem {
    public byte command;
    public int requiredState = 0;
    public short resultCode = 0;

    public byte[] inData = null;
    public int errorCode;
    public Object result = null;

    private static List<Object> targets = new ArrayList<Object>();

    public int timeout = 0;
    public OnCommandExecutedListener listener = null;
    public OnTransferListener transferListener = null;

    public Object target = null;

    public List<Object> parameters = new ArrayList<Object>();


    public CommandItem(byte command, Object target,OnCommandExecutedListener listener, Object... parameters){
        this.command = command;
        this.listener = listener;
        this.target = target;
        this.timeout = 5000; //timeout is 5 seconds by default.

        if (target!=null) addTarget(target);

        if (parameters.length>0) for (int i=0; i<parameters.length; i++) this.parameters.add(parameters[i]);
    }

    private static void addTarget(Object target){

        synchronized (CommandItem.targets){
            // Registration skips duplicates by equals(), while canRespondCommand matches by
            // reference identity. An item built with a null target is never registered, so it
            // always gets false.
            if (!CommandItem.targets.contains(target)) CommandItem.targets.add(target);
        }
    }
    public static void removeTarget(Object target){
        synchronized (CommandItem.targets){
            CommandItem.targets.remove(target);
        }
    }

    public static boolean canRespondCommand(CommandItem item){
        synchronized (CommandItem.targets){
            for(Object target: CommandItem.targets){
                if (item.target == target) return true;
            }
        }
        return false;
    }

}
