/*
 * Single-method callback that the caller queries for a boolean answer.
 */
package com.torneto.scaryfaceswap.listeners;

public interface BooleanListener
{
    boolean isReady();
}
