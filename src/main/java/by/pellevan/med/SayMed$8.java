package by.pellevan.med;

class SayMed$8
implements Runnable {
    /**
     * The position is fixed when the task is created, not when it runs.
     */
    final BannerPosition position;

    SayMed$8(BannerPosition bannerPosition) {
        this.position = bannerPosition;
    }

    @Override
    public void run() {
        SayMed.getInstance().showBanner(this.position);
    }
}
