/*
 * Single-method callback that passes one String value to the listener.
 */
package com.torneto.scaryfaceswap.listeners;

public interface StringListener
{
    void onValue(String val);
}
