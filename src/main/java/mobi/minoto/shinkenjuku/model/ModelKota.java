package mobi.minoto.shinkenjuku.model;

/**
 * One city of the master data: its id and its name.
 */
public class ModelKota {
    String id, kota;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKota() {
        return kota;
    }

    public void setKota(String kota) {
        this.kota = kota;
    }
}
