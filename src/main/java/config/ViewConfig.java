package config;

public class ViewConfig {
}
