/*
 * Holds one rod as two integer end points and three flags, and computes the reciprocal of its
 * length once, when the rod is built.
 */
package com.obrilio.buildings;

public class RodConstruct {
    
    public int x1,y1,x2,y2;
    // inverse of the distance between the two end points
    public float invdist;
    /**
     * Each constructor with more parameters sets one more flag, in the order forbidden, vital,
     * cable; any flag not passed stays false.
     */
    boolean forbidden,vital,cable;
    
    public RodConstruct(int X1, int Y1, int X2, int Y2){
        x1 = X1;
        y1 = Y1;
        x2 = X2;
        y2 = Y2;
        // For ends (0,0) and (3,4) this gives 1/5 = 0.2. Coinciding ends give positive infinity.
        // Later changes to the public coordinates do not update it.
        invdist = (float)(1./Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2)));
        forbidden = false;
        vital = false;
        cable = false;
    }
    public RodConstruct(int X1, int Y1, int X2, int Y2, boolean f){
        x1 = X1;
        y1 = Y1;
        x2 = X2;
        y2 = Y2;
        invdist = (float)(1./Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2)));
        forbidden = f;
        vital = false;
        cable = false;
    }
    public RodConstruct(int X1, int Y1, int X2, int Y2, boolean f,boolean v){
        x1 = X1;
        y1 = Y1;
        x2 = X2;
        y2 = Y2;
        invdist = (float)(1./Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2)));
        forbidden = f;
        vital = v;
        cable = false;
    }
    public RodConstruct(int X1, int Y1, int X2, int Y2, boolean f,boolean v,boolean c){
        x1 = X1;
        y1 = Y1;
        x2 = X2;
        y2 = Y2;
        invdist = (float)(1./Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2)));
        forbidden = f;
        vital = v;
        cable = c;
    }
    
}
