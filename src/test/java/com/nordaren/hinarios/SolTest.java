/*
 * Checks Sol's sunset times in UTC milliseconds, how a sunset is placed on a UTC date, and the
 * search for the next Friday sunset that starts the Sabbath.
 */
package com.nordaren.hinarios;

import static org.junit.Assert.*;

import org.junit.Test;

/** Regras do pôr do sol em que assenta o lembrete do Sábado. */
public class SolTest {
    static final long HORA = 3_600_000L;

    @Test public void poenteDeLuanda() {
        // 7 de junho de 2024: o sol põe-se em Luanda perto das 17:55 locais.
        long p = Sol.poente(2024, 6, 7, -8.84, 13.23);
        // The accepted window is 16:40 to 17:05 UTC on that day.
        assertTrue(Sol.formatar(p), p > Sol.utc(2024, 6, 7) + 16 * HORA + 40 * 60_000L
                && p < Sol.utc(2024, 6, 7) + 17 * HORA + 5 * 60_000L);
    }

    @Test public void poenteDepoisDaMeiaNoiteUtcPassaParaODiaSeguinte() {
        // At longitude -170 the sunset comes after midnight UTC, so it lands between 05:00 and
        // 06:00 UTC of the next date.
        long p = Sol.poente(2024, 6, 7, 0, -170);
        assertTrue(p > Sol.utc(2024, 6, 8) + 5 * HORA && p < Sol.utc(2024, 6, 8) + 6 * HORA);
        // Antes da meia-noite UTC (já depois da meia-noite em UTC+1): fica no próprio dia.
        long junho = Sol.poente(2024, 6, 21, 65, 0);
        assertTrue(Sol.formatar(junho), junho > Sol.utc(2024, 6, 21) + 22 * HORA && junho < Sol.utc(2024, 6, 22));
        // From the Monday of that week, and from one minute before, the next start is that
        // Friday's sunset.
        assertEquals(junho, Sol.proximoInicioSabado(65, 0, Sol.utc(2024, 6, 17)));
        assertEquals(junho, Sol.proximoInicioSabado(65, 0, junho - 60_000L));
    }

    @Test public void procuraASextaFeira() {
        long sexta = Sol.poente(2024, 6, 7, -8.84, 13.23);
        long seguinte = Sol.poente(2024, 6, 14, -8.84, 13.23);
        // De segunda, e de sexta antes do pôr do sol: esta sexta.
        assertEquals(sexta, Sol.proximoInicioSabado(-8.84, 13.23, Sol.utc(2024, 6, 3) + 10 * HORA));
        assertEquals(sexta, Sol.proximoInicioSabado(-8.84, 13.23, sexta - 1));
        // Já depois do pôr do sol de sexta, e de sábado: a sexta seguinte.
        assertEquals(seguinte, Sol.proximoInicioSabado(-8.84, 13.23, sexta));
        assertEquals(seguinte, Sol.proximoInicioSabado(-8.84, 13.23, Sol.utc(2024, 6, 8) + 12 * HORA));
    }

    @Test public void semPoenteNaoHaInicio() {
        // At latitude 80 in June the sun does not set, and both methods return -1.
        assertEquals(-1, Sol.poente(2024, 6, 21, 80, 15));
        assertEquals(-1, Sol.proximoInicioSabado(80, 15, Sol.utc(2024, 6, 1)));
    }
}
