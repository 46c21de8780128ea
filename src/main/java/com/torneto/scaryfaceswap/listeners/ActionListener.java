/*
 * Single-method callback interface, usable as a lambda, that passes no data.
 */
package com.torneto.scaryfaceswap.listeners;

public interface ActionListener
{
    void onDone();
}
