// Stand-in for the vivo push SDK's IPushActionListener (no registry serves it).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
