package core;

public enum ResultCode {
    CONTINUE,
    STOP
}
