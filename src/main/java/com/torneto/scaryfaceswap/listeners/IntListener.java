/*
 * Single-method callback that passes one int value to the listener.
 */
package com.torneto.scaryfaceswap.listeners;

public interface IntListener
{
    void onIndex(int index);
}
