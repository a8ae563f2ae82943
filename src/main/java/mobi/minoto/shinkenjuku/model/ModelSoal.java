/*
 * Mutable holder of the string fields id, soal, jawaban_1 to jawaban_4, jawaban_benar, kelas,
 * tipeSoal and tipeOption. Each has a getter and setter that store and return the value unchanged,
 * with no validation or defaults, so unset fields read as null.
 */
package mobi.minoto.shinkenjuku.model;

public class ModelSoal {
    /**
     * These fields are package-private, so other classes in the model package can read and write
     * them directly, bypassing the setters.
     */
    String id, soal, jawaban_1, jawaban_2, jawaban_3, jawaban_4, jawaban_benar,kelas;
    String tipeSoal;
    String tipeOption;

    public String getTipeSoal() {
        return tipeSoal;
    }

    public void setTipeSoal(String tipeSoal) {
        this.tipeSoal = tipeSoal;
    }

    public String getTipeOption() {
        return tipeOption;
    }

    public void setTipeOption(String tipeOption) {
        this.tipeOption = tipeOption;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSoal() {
        return soal;
    }

    public void setSoal(String soal) {
        this.soal = soal;
    }

    public String getJawaban_1() {
        return jawaban_1;
    }

    public void setJawaban_1(String jawaban_1) {
        this.jawaban_1 = jawaban_1;
    }

    public String getJawaban_2() {
        return jawaban_2;
    }

    public void setJawaban_2(String jawaban_2) {
        this.jawaban_2 = jawaban_2;
    }

    public String getJawaban_3() {
        return jawaban_3;
    }

    public void setJawaban_3(String jawaban_3) {
        this.jawaban_3 = jawaban_3;
    }

    public String getJawaban_4() {
        return jawaban_4;
    }

    public void setJawaban_4(String jawaban_4) {
        this.jawaban_4 = jawaban_4;
    }

    /**
     * Stored as a plain String; nothing in this class checks it against jawaban_1 to jawaban_4.
     */
    public String getJawaban_benar() {
        return jawaban_benar;
    }

    public void setJawaban_benar(String jawaban_benar) {
        this.jawaban_benar = jawaban_benar;
    }

    public String getKelas() {
        return kelas;
    }

    public void setKelas(String kelas) {
        this.kelas = kelas;
    }
}
