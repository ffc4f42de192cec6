/*
 * Pans and pinch-zooms an ImageView by editing the Matrix held in MainActivity.currentMatrix and
 * applying it to the view after each touch event. When a finger or a pinch starts, that matrix is
 * copied into auxMatrix. Each move restores the copy and applies the whole offset or scale since
 * that start, so changes do not compound across events. A gesture begins as a press, becomes a pan
 * once the finger travels far enough, or becomes a zoom when a second finger lands far enough from
 * the first.
 */
package com.lorvetia.rfc.freesample.TouchListeners;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorvetia.rfc.freesample.MainActivity;

public class TouchListener implements View.OnTouchListener  {

    private int action=0;

    private final int MOVE=1,ZOOM=2,PRESS=3;
    private static final long LONG_PRESS_DURATION = 1000;
    private PointF startPoint= new PointF();
    private Double translationDistance=0.0;

    PointF centerPoint=new PointF();
    private double prevDist=0.0;

    private Double MIN_DISTANCE;

    public Matrix auxMatrix=new Matrix();
    Long _started;
    private boolean pressConsumed=false;
    private static Matrix curMatrix= new Matrix();

    /**
     * Square root of the summed absolute x and y offsets from startPoint, not the straight-line
     * distance: moving 60 px right and 40 px down gives sqrt(100) = 10.
     */
    public double getDistanceMoved(float x,float y){
        return Math.sqrt(Math.abs(x-startPoint.x)+Math.abs(y-startPoint.y));

    }

    @Override
    public boolean onTouch(View v1, MotionEvent event) {

        // The cast throws ClassCastException if this listener is attached to anything other than
        // an ImageView.
        ImageView view= (ImageView) v1;
        DisplayMetrics metrics = v1.getResources().getDisplayMetrics();
        float scale = metrics.density;
        // minimum finger spacing for a pinch, 15dp in pixels
        MIN_DISTANCE= (double) (15*scale+0.5f);

        switch (event.getAction()&MotionEvent.ACTION_MASK){

            case MotionEvent.ACTION_DOWN:
                Log.d("MotionEvent", "action_down");
                action=PRESS;
                pressConsumed=false;
                _started=System.currentTimeMillis();



                // This copy is the base that every later pan in the gesture is applied to.
                auxMatrix.set(getCurMatrix());
                startPoint.set(event.getX(), event.getY());

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d("MotionEvent", "action_pointer_down");
                // Only the landing of the second finger can start a zoom; a third finger takes no
                // new copy of the matrix.
                if(event.getPointerCount()==2){

                    prevDist=distance(event);

                    // Fingers closer than MIN_DISTANCE leave the mode unchanged, so a press or pan
                    // carries on.
                    if(prevDist>=MIN_DISTANCE){
                        action=ZOOM;

                        auxMatrix.set(getCurMatrix());
                        centerPoint=mean(event);

                    }

                }

                break;

            case MotionEvent.ACTION_MOVE:{


                Log.d("MotionEvent", "action_move");

                if(action==PRESS){
                    // Because of the square root, passing 10 takes more than 100 px of combined x
                    // and y travel.
                    if(getDistanceMoved(event.getX(), event.getY())>10 ){

                        action=MOVE;
                    }
                }

                if(action==MOVE ){
                    getCurMatrix().set(auxMatrix);
                    getCurMatrix().postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                }else
                if(action==ZOOM ){
                    Log.d("MotionEvent", "action_zoom");
                    if(event.getPointerCount() ==2){

                        double curDist=distance(event);

                        // Fingers that are too close skip the update and keep the matrix from the
                        // last valid move.
                        if(curDist>MIN_DISTANCE) {

                            getCurMatrix().set(auxMatrix);

                            // Ratio to the spacing at pinch start: 100 px growing to 150 px gives
                            // 1.5, scaled about the midpoint taken then.
                            Double scale1 = curDist / prevDist;

                            getCurMatrix().postScale(scale1.floatValue(), scale1.floatValue(), centerPoint.x, centerPoint.y);
                        }
                    }
                }



                break;
            }
        }

        // Runs for every event, including ones that changed nothing.
        view.setImageMatrix(getCurMatrix());

        // Returning true consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private double distance(MotionEvent event) {
        float x=event.getX(1)-event.getX(0);
        float y=event.getY(1)-event.getY(0);
        // The result is narrowed to float precision and then widened back to double.
        return (float) Math.sqrt(x*x+y*y);
    }

    private PointF mean(MotionEvent event) {
        PointF point = new PointF();
        float x=event.getX(1)+event.getX(0);
        float y=event.getY(1)+event.getY(0);

        // Midpoint of the first two pointers: (100,200) and (300,400) give (200,300).
        point.set(x/2,y/2);

        return point;
    }

    /**
     * Every instance reads and writes the same static matrix, so all listeners share one
     * transform.
     */
    public static Matrix getCurMatrix() {
        return MainActivity.currentMatrix;
    }

    public static void setCurMatrix(Matrix curMatrix) {
        MainActivity.currentMatrix = curMatrix;
    }
}
