package com.nativex.monetization.listeners;

/** 
 * This is the base Listener interface that listener interfaces extend.
 */
public interface Listener
{

}
