/*
 * Declares a public type that has no fields or methods of its own.
 */
package config;

public class MenuSet {
}
