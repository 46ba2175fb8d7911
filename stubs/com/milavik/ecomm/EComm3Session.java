/*
 * Stand-in for the maker's EComm library (com.milavik.ecomm.EComm3Session), which no registry
 * serves. The product only declares a field of this type; it has no members.
 */
package com.milavik.ecomm;

public class EComm3Session
{
}
