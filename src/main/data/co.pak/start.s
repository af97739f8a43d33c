8stage=1
M/s1.pak
6/1.s
