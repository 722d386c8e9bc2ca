package com.caltenor.crono.synchronization.entities;

/* Estado de una sincronizacion (los codigos viajan como enteros en los eventos) */
public class CronoSynchroStatus {
}
