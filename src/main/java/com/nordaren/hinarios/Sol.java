package com.nordaren.hinarios;

/**
 * Hora do pôr do sol para uma data e coordenadas, e o instante em que começa o
 * próximo sábado (ao pôr do sol de sexta-feira, em hora local UTC+1).
 */
final class Sol {

    static final int FUSO = 1; // fuso horário local (UTC+1)

    private static final double ZENITE = 90.833; // momento visual em que o sol "toca" o horizonte
    private static final double RAD = Math.PI / 180.0;

    private static double sin(double a) { return Math.sin(a * RAD); }
    private static double cos(double a) { return Math.cos(a * RAD); }

    /** Hora UTC (em horas decimais, 0..24) do pôr do sol; NaN se o sol não se põe nesse dia. */
    private static double hora(int ano, int mes, int dia, double latitude, double longitude) {
        // Day of the year, counting leap years by year mod 4 only. For example, 1 March gives 60
        // in 2023 and 61 in 2024.
        int n = (int) Math.floor(275.0 * mes / 9.0)
                - (int) Math.floor((mes + 9) / 12.0)
                * (1 + (int) Math.floor((ano - 4 * Math.floor(ano / 4.0) + 2) / 3.0))
                + dia - 30;

        double lngHoras = longitude / 15.0;
        // Approximate day of the year at 18h local mean time, which is where the solar position is
        // evaluated.
        double t = n + (18 - lngHoras) / 24.0; // ao pôr do sol

        double m = 0.9856 * t - 3.289;
        double l = mod(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360.0);
        double ra = mod(Math.atan(0.91764 * Math.tan(l * RAD)) / RAD, 360.0);
        // atan only returns -90..90, so this moves ra into the same 90° quadrant as l.
        ra += Math.floor(l / 90.0) * 90.0 - Math.floor(ra / 90.0) * 90.0;
        ra /= 15.0;

        double sinDec = 0.39782 * sin(l);
        double cosDec = Math.cos(Math.asin(sinDec));
        double cosH = (cos(ZENITE) - sinDec * sin(latitude)) / (cosDec * cos(latitude));

        // Outside [-1, 1] there is no hour angle, so the sun does not set that day.
        if (cosH > 1 || cosH < -1) return Double.NaN; // sol permanentemente de um lado só

        double h = Math.acos(cosH) / RAD / 15.0;
        // Local mean time minus the longitude in hours gives UTC, wrapped into 0..24.
        return mod(h + ra - 0.06571 * t - 6.622 - lngHoras, 24.0);
    }

    /** Instante exacto do pôr do sol, em millis Unix, para a data dada; -1 se o sol não se põe. */
    static long poente(int ano, int mes, int dia, double latitude, double longitude) {
        double h = hora(ano, mes, dia, latitude, longitude);
        if (Double.isNaN(h)) return -1;

        // Midnight UTC of the given date plus h hours.
        long instante = (long) (h * 3600_000.0) + utc(ano, mes, dia);
        // Se a hora UTC obtida cair antes do meio-dia, o pôr do sol passou da
        // meia-noite UTC e pertence ao dia seguinte: soma-se um dia.
        return ((instante / 3600_000.0) % 24 < 12) ? instante + 86_400_000L : instante;
    }

    static long utc(int ano, int mes, int dia) {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(ano, mes - 1, dia, 0, 0, 0);
        return c.getTimeInMillis();
    }

    /** Instante real em que o próximo sábado começa (pôr do sol de sexta-feira); -1 se não encontrado. */
    static long proximoInicioSabado(double latitude, double longitude, long agora) {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // The UTC date, the same calendar in which poente takes its date.
        c.setTimeInMillis(agora); // data em UTC
        // O sábado começa ao pôr do sol de sexta-feira. Avançar até à sexta-feira
        // desta semana (ou hoje, se já for sexta). Domingo = 1, sexta = 6.
        int diasAteSexta = (12 - (c.get(java.util.Calendar.DAY_OF_WEEK) - 1)) % 7;
        // Friday (6) adds 0 days, Saturday (7) adds 6 and Sunday (1) adds 5.
        c.add(java.util.Calendar.DAY_OF_MONTH, diasAteSexta);
        for (int i = 0; i < 6; i++) {
            long inicio = poente(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
                    c.get(java.util.Calendar.DAY_OF_MONTH), latitude, longitude);
            // If this Friday's sunset has already passed, or does not exist, try the following
            // Friday, for six weeks at most.
            if (inicio > agora) return inicio;
            c.add(java.util.Calendar.DAY_OF_MONTH, 7);
        }
        return -1;
    }

    static String formatar(long instante) {
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(instante + FUSO * 3600_000L);
        return String.format(java.util.Locale.US, "%02d:%02d",
                c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE));
    }

    private static double mod(double a, double b) {
        // The result stays in [0, b) for negative a, so mod(-30, 360) is 330.
        return ((a % b) + b) % b;
    }
}
