package app.analytics;

import java.util.ArrayList;

public class EventQueue extends ArrayList<Object> {
}
