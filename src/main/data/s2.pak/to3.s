M/s3.pak
6/3.s
