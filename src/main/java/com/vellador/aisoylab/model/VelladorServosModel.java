package com.vellador.aisoylab.model;

import java.util.HashMap;

/**
 * Model of the servos and its values of the robot
 */
public class VelladorServosModel {

    public static final String TAG = "com.vellador.aisoylab.model.VelladorServosModel";

    private HashMap<EServo, BasicServo> _servos;
    private int _currentServo = 0;
    private float _currentServoValue = -1f;

    /**
     * The map holds exactly four servos, so processResponseOfGetPosition stops after index 3.
     */
    public VelladorServosModel() {
        _servos = new HashMap<>();
        _servos.put(EServo.h, new BasicServo("head_h", 0.0));
        _servos.put(EServo.el, new BasicServo("eyelids", 0.0));
        _servos.put(EServo.eb, new BasicServo("eyebrows", 0.0));
        _servos.put(EServo.v, new BasicServo("head_v", 0.0));
    }

    /**
     * Maps the index 0..3 to h, el, eb, v. Any other index, including the -1 left by updateValues,
     * gives none, which has no map entry.
     */
    private EServo getCurrentServo() {
        EServo value = EServo.none;
        switch (_currentServo) {
            case 0:
                value = EServo.h;
                break;
            case 1:
                value = EServo.el;
                break;
            case 2:
                value = EServo.eb;
                break;
            case 3:
                value = EServo.v;
                break;
        }
        return value;
    }

    public void setSettedServoValues(int servo, float posValue) {
        _currentServo = servo;
        _currentServoValue = posValue;
    }

    /**
     * Stores the pending value, then resets the index to -1. Calling this or getCurrentServoName
     * again before setSettedServoValues throws NullPointerException, because none is not in the
     * map.
     */
    public void updateValues() {
        _servos.get(getCurrentServo())._value = _currentServoValue;
        _currentServoValue = 0f;
        _currentServo = -1;
    }

    /**
     * @param pos a double which is the servo position
     * @return true while there are still servos left to process
     */
    public boolean processResponseOfGetPosition(double pos) {
        _servos.get(getCurrentServo())._value = pos;
        _currentServo++;
        return _currentServo < _servos.size();
    }

    /**
     * @return a string which is the servo name to set a new position
     */
    public String getCurrentServoName() {
        return _servos.get(getCurrentServo())._id;
    }

    /**
     * @param servo an EServo
     * @return a double which is the servo value
     */
    public double getServoPos(EServo servo) {
        return _servos.get(servo)._value;
    }

    /**
     * @param servo an EServo
     * @return a string which is the servo name
     */
    public String getServoName(EServo servo) {
        return _servos.get(servo)._id;
    }
}
