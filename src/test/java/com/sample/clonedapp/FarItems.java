package com.sample.clonedapp;

/** The cloned app's provider in its process ":far". */
public class FarItems extends Items {
}
