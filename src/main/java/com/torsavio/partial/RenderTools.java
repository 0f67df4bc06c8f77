/*
 * Holds touch-related render state. Its setters store the render view, the size of the drawn image
 * and, for the vertical and horizontal axes, a PTZ channel, controller object and reverse flag.
 * The class only stores these values; none of its methods reads them back.
 */
package com.torsavio.partial;

import android.view.View;

public class RenderTools {
    /**
     * Holds the render view, the size of the image drawn in it and its pan/tilt controllers.
     */
    public static class DefaultRenderViewTouchListener {
        private View _Render = null;
        private int _ImageWidth = 0, _ImageHeight = 0;
        /**
         * Channels start at -1 and controllers at null until the matching SetPTZController call,
         * which replaces all three values for one axis at once.
         */
        private int _PTZChannelV = -1, _PTZChannelH = -1;
        private Object _PTZControllerV = null, _PTZControllerH = null;
        private boolean _PTZReverseV = false, _PTZReverseH = false;

        public void SetRender(View render) {
            _Render = render;
        }

        public void SetImageSize(int width, int height) {
            _ImageWidth = width;
            _ImageHeight = height;
        }

        public void SetPTZControllerV(int channel, Object controller, boolean reverse) {
            _PTZChannelV = channel;
            _PTZControllerV = controller;
            _PTZReverseV = reverse;
        }

        public void SetPTZControllerH(int channel, Object controller, boolean reverse) {
            _PTZChannelH = channel;
            _PTZControllerH = controller;
            _PTZReverseH = reverse;
        }
    }
}
