// Stand-in for the Cocos2d-x JavaScript bridge: it evaluates nothing; it prints each script the
// game would receive and keeps them in order for the host to read.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {

    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    public static void evalString(String script) {
        System.out.println("script: " + script);
        scripts.add(script);
    }
}
