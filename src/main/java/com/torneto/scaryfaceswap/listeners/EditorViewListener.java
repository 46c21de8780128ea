/*
 * Single-method callback that hands a PhotoEditorView.Element to the listener.
 */
package com.torneto.scaryfaceswap.listeners;

import com.torneto.scaryfaceswap.PhotoEditorView;

public interface EditorViewListener
{
    void onEditorEvent(PhotoEditorView.Element view);
}
