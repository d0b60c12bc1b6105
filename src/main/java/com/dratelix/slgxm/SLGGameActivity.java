package com.dratelix.slgxm;

import android.app.Activity;

/**
 * The game screen. It hosts the game engine, which is not part of this shell: MainActivity starts
 * it with the merged vars in the "jsVarsParams" extra.
 */
public class SLGGameActivity extends Activity {
}
