package com.nativex.monetization.listeners;

/** This is the base interface for callbacks */
@Deprecated
public interface BaseCallback
{

}
