/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.gardavan.ultimateweaponsimulator;

public class DataBindingTriggerClass {
}
