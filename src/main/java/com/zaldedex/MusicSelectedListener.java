/*
 * Callback that receives the song chosen in the music list.
 */
package com.zaldedex;

import com.zaldedex.bean.SongsBean;

public interface MusicSelectedListener {
    void musicSelected(SongsBean musicSongsObject);
}
