/*
 * Program entry point whose main method returns immediately and does nothing.
 */
package com.peldato.callmonitor;

/**
 * simple main class, does nothing
 */
public class startup {       
     public static void main(String[] args){
     }
}
