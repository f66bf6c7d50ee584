/*
 * Stand-in for the Unity engine's player (a host program, not rebuilt here). Unity's C# side
 * receives UnitySendMessage calls; this stand-in prints each one on a line of standard output as
 * "UnitySendMessage <object> <method> <message>".
 */
package com.unity3d.player;

public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        synchronized (System.out)
        {
            System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
            System.out.flush();
        }
    }
}
