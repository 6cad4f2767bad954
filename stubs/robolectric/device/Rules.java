// Part of the XR device stand-in: the range each setting of a "set" request must fall in.
package device;

import java.util.Map;

final class Rules {
    private Rules() {
    }

    static boolean valid(String key, Object value, Map<String, Object> settings) {
        if (key.equals("callSign")) {
            return value instanceof String && ((String) value).matches("[A-Za-z0-9]{1,10}");
        }
        if (key.equals("macAddress")) {
            return value instanceof String && ((String) value).matches("[0-9A-Fa-f]{12}");
        }
        if (key.equals("vswrThreshold")) {
            return value instanceof Number && ((Number) value).doubleValue() >= 0 && ((Number) value).doubleValue() <= 100;
        }
        if (!(value instanceof Long)) {
            return false;
        }
        long n = (Long) value;
        switch (key) {
            case "transmitterRfChannel":
            case "repeaterRfChannel":
                return (n >= 1 && n <= 25) || (n >= 51 && n <= 74);
            case "transmitterType":
                return n >= 1 && n <= 3;
            case "repeaterMode":
            case "usesDst":
                return n == 0 || n == 1;
            case "powerUpTransmitHours":
                return n >= 0 && n <= 24;
            case "transmitScheduleStartHour":
            case "transmitScheduleStopHour":
            case "dstStartHour":
            case "dstEndHour":
                return n >= 0 && n <= 23;
            case "transmitScheduleStartMinute":
            case "transmitScheduleStopMinute":
                return n >= 0 && n <= 59;
            case "dstTimeZoneId":
                return n >= 0 && n <= 1000;
            case "gmtOffsetHours":
                return n >= -720 && n <= 840;
            case "dstStartChangeHours":
                return n >= -120 && n <= 120;
            case "dstStartMonth":
            case "dstEndMonth":
                return n >= 1 && n <= 12;
            case "dstStartWeek":
            case "dstEndWeek":
                return n >= 1 && n <= 5;
            case "dstStartDayIndex":
            case "dstEndDayIndex":
                return n >= 1 && n <= 7;
            case "transmitterDutyCycle":
                return n >= 0 && n <= ((Number) settings.getOrDefault("transmitterPwmPeriod", 0L)).longValue();
            case "vswrCalibrationCycles":
                return n >= 0 && n <= 0xFFFF;
            case "vswrMinimum":
            case "vswrMaximum":
                return n >= 0 && n <= 0x3FF;
            case "scratchpad1":
            case "scratchpad2":
            case "scratchpad3":
                return n >= 0 && n <= 0xFFFFFFFFL;
            default:
                return false;
        }
    }
}
