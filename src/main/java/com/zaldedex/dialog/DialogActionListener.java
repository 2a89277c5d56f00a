/*
 * Callback for dialog actions; onClick receives the int id of the chosen action.
 */
package com.zaldedex.dialog;

public interface DialogActionListener {

    void onClick(int id);
}
