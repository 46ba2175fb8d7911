/*
 * Stand-in for the maker's EComm library (com.milavik.ecomm.EComm3BaseManager), which no registry
 * serves. The product only declares a local of this type; it has no members.
 */
package com.milavik.ecomm;

public class EComm3BaseManager
{
}
