/*
 * Groups fifteen empty annotation types as nested members of one class; none declares elements,
 * retention or target, so each defaults to class-file retention and cannot be read through runtime
 * reflection.
 */
package app.annotations;

public class AnnotationHolder {

    public @interface MarkerAlpha {
    }

    public @interface MarkerBravo {
    }

    public @interface MarkerCharlie {
    }

    public @interface MarkerDelta {
    }

    public @interface MarkerEcho {
    }

    public @interface MarkerFoxtrot {
    }

    public @interface MarkerGolf {
    }

    public @interface MarkerHotel {
    }

    public @interface MarkerIndia {
    }

    public @interface MarkerJuliet {
    }

    public @interface MarkerKilo {
    }

    public @interface MarkerLima {
    }

    public @interface MarkerMike {
    }

    public @interface MarkerNovember {
    }

    public @interface MarkerOscar {
    }

}
